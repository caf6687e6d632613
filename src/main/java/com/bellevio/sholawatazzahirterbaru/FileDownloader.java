/*
 * Handles one download per intent on the IntentService worker thread. It checks the HTTP status
 * and the Content-Type before touching the target, announces DOWNLOADING, then copies the body in
 * 8 KiB chunks. onDestroy runs on the main thread and raises a volatile flag that the copy loop
 * checks before each read, and that flag is how a download gets cancelled. Every broadcast carries
 * FROM_URI so the receiver can tell which item it concerns.
 */
package com.bellevio.sholawatazzahirterbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, ERROR or CANCELLED. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    static final String BROADCAST = "com.bellevio.sholawatazzahirterbaru.FileDownloader.broadcast.";
    static final String EXTRA = "com.bellevio.sholawatazzahirterbaru.extra.";

    /**
     * Written by the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Created before the try so the error path can delete it; File.delete just returns false
        // if nothing was written.
        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int responseCode = connection.getResponseCode();
            // Any 4xx or 5xx code fails here. For example, 404 becomes the message HTTP 404
            // followed by the server's reason text, and the catch turns that into an ERROR
            // broadcast.
            if(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMIMEs = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before the lookup, so text/html; charset=utf-8 is checked as
            // text/html. A missing header or a missing list skips the check.
            if(contentType != null && unacceptableMIMEs != null && unacceptableMIMEs.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            sendBroadcast(result("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                // A read that is already blocked waiting for data returns only when data or the
                // end of the stream arrives, so a cancellation takes effect after that read.
                for(int count; !destroyed && (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
            }
            if(destroyed) {
                file.delete();
                sendBroadcast(result("CANCELLED", fromUri));
                return;
            }
            sendBroadcast(result("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch(IOException e) {
            file.delete();
            // String.valueOf turns a null message into the text null instead of leaving the extra
            // out.
            sendBroadcast(result("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if(connection != null) connection.disconnect();
        }
    }

    private static Intent result(String action, String fromUri) {
        final Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtra(EXTRA + "FROM_URI", fromUri);
    }
}
