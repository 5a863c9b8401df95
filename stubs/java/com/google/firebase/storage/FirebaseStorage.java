// Stand-in for Firebase Storage's FirebaseStorage (no registry serves it here). The buckets are
// folders under ROOT: gs://BUCKET/PATH is the file ROOT/BUCKET/PATH.
package com.google.firebase.storage;

public final class FirebaseStorage {
    /** The folder that stands for the buckets; a relative path resolves against the working directory. */
    public static String ROOT = "stubs/storage";

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** Takes "gs://BUCKET/PATH"; anything else throws IllegalArgumentException. */
    public StorageReference getReferenceFromUrl(String url) {
        String prefix = "gs://";
        int slash = url == null ? -1 : url.indexOf('/', prefix.length());
        if (slash <= prefix.length() || !url.startsWith(prefix) || slash == url.length() - 1) {
            throw new IllegalArgumentException("Not a gs://BUCKET/PATH url: " + url);
        }
        return new StorageReference(url.substring(prefix.length(), slash), url.substring(slash + 1));
    }
}
