/*
 * Each call starts its own thread, which copies the response body of item.location into the app's
 * files directory. The listener calls go through one main-looper Handler, so they run in the order
 * they are posted. When the fetch fails, onError is posted first and onDownloaded follows with a
 * null file.
 */
package com.welradex.eminem_song3.eminem;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches an audio item's location into a file of the app off the main thread, and reports on the
 * main thread: a failure first with onError (-1: the fetch broke off, -3: the server refused it),
 * then always the result.
 */
final class Downloader {
    interface DownloadListener {
        void onDownloaded(DownloadResult result);

        void onError(String message, int code);
    }

    private final Context context;
    /**
     * Posts from the worker thread run in the order they were posted, so onError lands before
     * onDownloaded.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Downloader(Context context) {
        this.context = context;
    }

    void download(final AudioItem item, final DownloadListener listener) {
        new Thread(() -> {
            File file = new File(context.getFilesDir(), Uri.parse(item.location).getLastPathSegment());
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(item.location).openConnection();
                int code = connection.getResponseCode();
                // Only codes of 400 and above count as refused. Any lower code has its body
                // copied.
                if (code >= 400) {
                    String message = code + " " + connection.getResponseMessage();
                    mainHandler.post(() -> listener.onError(message, -3));
                    // A null file makes the result report that nothing was fetched.
                    file = null;
                } else {
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException e) {
                // String.valueOf turns a null exception message into the text "null".
                mainHandler.post(() -> listener.onError(String.valueOf(e.getMessage()), -1));
                file = null;
            } finally {
                if (connection != null) connection.disconnect();
            }
            // The file is non-null here only when the copy completed.
            DownloadResult result = new DownloadResult(file);
            mainHandler.post(() -> listener.onDownloaded(result));
        }).start();
    }
}
