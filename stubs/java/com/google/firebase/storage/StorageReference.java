// Stand-in for Firebase Storage's StorageReference (no registry serves it here): names one object,
// the file FirebaseStorage.ROOT/BUCKET/PATH. The Task is the real one from play-services-tasks.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /**
     * Reads the object off the main thread and completes the task on the main thread: with its
     * bytes, or with an IOException when it is missing, unreadable or larger than maxBytes.
     */
    public Task<byte[]> getBytes(final long maxBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        final File file = new File(new File(FirebaseStorage.ROOT, bucket), path);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final byte[] bytes = read(file, maxBytes);
                main.post(() -> source.setResult(bytes));
            } catch (final IOException e) {
                main.post(() -> source.setException(e));
            }
        }, "storage-getBytes").start();
        return source.getTask();
    }

    private static byte[] read(File file, long maxBytes) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException("Object does not exist: " + file);
        }
        long length = file.length();
        if (length > maxBytes) {
            throw new IOException("Object is " + length + " bytes, larger than the " + maxBytes + " allowed: " + file);
        }
        byte[] bytes = new byte[(int) length];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }
}
