// Stand-in for Firebase Storage: objects are files under the folder named by the system property
// firebase.storage.dir (default <java.io.tmpdir>/firebase-storage); download URLs are file:// URLs.
package com.google.firebase.storage;

import java.io.File;
import java.net.URI;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    static File root() {
        return new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath())).getAbsoluteFile();
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReferenceFromUrl(String url) {
        String root = root().getPath() + "/";
        try {
            String path = new URI(url).normalize().getPath();
            if (url.startsWith("file:") && path.startsWith(root) && path.length() > root.length())
                return new StorageReference(path.substring(root.length()));
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Firebase Storage URLs must point to an object in your Storage Bucket: " + url);
    }
}
