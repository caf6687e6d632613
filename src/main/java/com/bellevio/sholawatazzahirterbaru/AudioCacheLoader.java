/*
 * Rebuilds a cache map from bytes saved earlier. The whole file is read into a byte array,
 * unmarshalled into a Parcel and handed to AudioCacheMap.CREATOR, so the file must hold exactly
 * what AudioCacheMap.writeToParcel wrote. The reply always echoes FILENAME, and its action suffix
 * tells which of the three outcomes happened.
 */
package com.bellevio.sholawatazzahirterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the app's private file FILENAME, as written by AudioCacheSaver, back into an
 * AudioCacheMap and broadcasts LOADED with it. A missing file is CANCELLED, an unreadable one
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FileDownloader.EXTRA + "FILENAME", filename);
        final File file = getFileStreamPath(filename);
        // Stays CANCELLED only when the file does not exist; the branch below replaces it
        // otherwise.
        String action = "CANCELLED";
        if(file.exists()) {
            final Parcel parcel = Parcel.obtain();
            try(DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                final byte[] bytes = new byte[(int)file.length()];
                in.readFully(bytes);
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end of the data, so without this rewind
                // createFromParcel would start reading past the saved entries.
                parcel.setDataPosition(0);
                result.putExtra(FileDownloader.EXTRA + "AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
                action = "LOADED";
            } catch(Exception e) {
                // Any read failure ends here, including a status name that ItemStatus.valueOf
                // rejects while the map is rebuilt.
                action = "ERROR";
            } finally {
                parcel.recycle();
            }
        }
        sendBroadcast(result.setAction("com.bellevio.sholawatazzahirterbaru.AudioCacheLoader.broadcast." + action));
    }
}
