/*
 * Saves a download cache to a private file. The intent carries the AudioCacheMap and a file name,
 * and the map's marshalled Parcel bytes go into that file. Then a SAVED or ERROR broadcast follows
 * with the file name. AudioCacheLoader reads such a file back.
 */
package com.selvolor.allbirdsoundsready;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parcelled download cache to the named file of the app's files.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_AUDIO_CACHE = "com.selvolor.allbirdsoundsready.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        // A missing map, or a missing or empty name, skips writing and reports ERROR.
        if (cache != null && filename != null && filename.length() > 0) {
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException e) {
                // A failed write removes the partial file, so the loader never rebuilds a
                // truncated cache from it.
                deleteFile(filename);
            } finally {
                parcel.recycle();
            }
        }
        sendBroadcast(new Intent("com.selvolor.allbirdsoundsready.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
