package com.selmelor.Pdf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * The app's PDF folder, and opening a generated file in another app.
 */
public class FileUtils {

    /**
     * The PDF folder under the app's external files folder (or its internal one when there is no
     * external storage), made if missing. Ends in a separator.
     */
    public static String getAppPath(Context context) {
        File root = context.getExternalFilesDir(null);
        File dir = new File(root != null ? root : context.getFilesDir(), "PDF");
        if (!dir.exists())
            dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public static void openFile(Context context, File file) throws IOException {
        if (!file.exists())
            throw new FileNotFoundException(file.getPath());

        String type = URLConnection.guessContentTypeFromName(file.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), type != null ? type : "*/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app found to open " + file.getName(), Toast.LENGTH_LONG).show();
        }
    }
}
