// Stand-in for Firebase Storage: a path under the storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    final String path;

    StorageReference(String path) {
        this.path = path;
    }

    File file() {
        return new File(FirebaseStorage.root(), path);
    }

    public StorageReference child(String name) {
        String p = (path + "/" + name).replaceAll("/+", "/").replaceAll("^/|/$", "");
        if (p.isEmpty() || p.matches("(.*/)?\\.\\.(/.*)?")) throw new IllegalArgumentException("Invalid path: " + name);
        return new StorageReference(p);
    }

    /**
     * Copies the data synchronously on the calling thread and returns a finished task, unlike
     * Firebase, which uploads in the background.
     */
    public UploadTask putFile(Uri uri) {
        try {
            InputStream in;
            if ("file".equals(uri.getScheme())) {
                in = new FileInputStream(uri.getPath());
            } else {
                // The content resolver of the running application (there is no Context here).
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                in = ((android.content.Context) app).getContentResolver().openInputStream(uri);
            }
            try (InputStream s = in) {
                file().getParentFile().mkdirs();
                Files.copy(s, file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    private Exception missing() {
        return new FileNotFoundException("Object does not exist at location: " + path);
    }

    /**
     * Gives a file Uri for the local copy, where Firebase gives an https download URL.
     */
    public Task<Uri> getDownloadUrl() {
        return file().isFile() ? Tasks.forResult(Uri.fromFile(file())) : Tasks.forException(missing());
    }

    public Task<Void> delete() {
        return file().isFile() && file().delete() ? Tasks.forResult(null) : Tasks.forException(missing());
    }
}
