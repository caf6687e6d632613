/*
 * Serialises the map from the AUDIO_CACHE extra with its own writeToParcel, not as a wrapped
 * Parcelable, and writes the marshalled bytes to the private file named by FILENAME. That raw form
 * is what AudioCacheLoader reads back. It then broadcasts SAVED or ERROR and echoes FILENAME.
 */
package com.bellevio.sholawatazzahirterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/** Writes the AUDIO_CACHE map into the app's private file FILENAME, as the map's parcel bytes. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra(FileDownloader.EXTRA + "AUDIO_CACHE");
        String action = "SAVED";
        final Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier content of the file.
        try(FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch(Exception e) {
            action = "ERROR";
        } finally {
            parcel.recycle();
        }
        final Intent result = new Intent("com.bellevio.sholawatazzahirterbaru.AudioCacheSaver.broadcast." + action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result.putExtra(FileDownloader.EXTRA + "FILENAME", filename));
    }
}
