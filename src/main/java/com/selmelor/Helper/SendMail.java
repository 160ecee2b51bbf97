/*
 * Builds an ACTION_SEND intent from the constructor values in doInBackground, then shows a chooser
 * for it in onPostExecute on the main thread. Callers create one and call execute(), and the
 * attachment is always sent with the PDF type.
 */
package com.selmelor.Helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Hands a file to a mail app: an ACTION_SEND chooser with address, subject, text and the file.
 */
public class SendMail extends AsyncTask<Void, Void, Intent> {
    private final Context context;
    private final String to, subject, filePath, message;

    public SendMail(Context context, String to, String subject, String filePath, String message) {
        this.context = context;
        this.to = to;
        this.subject = subject;
        this.filePath = filePath;
        this.message = message;
    }

    @Override
    protected Intent doInBackground(Void... voids) {
        return new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{to})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, message)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
    }

    @Override
    protected void onPostExecute(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent.createChooser(intent, "Send mail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
