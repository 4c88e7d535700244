/*
 * Loads a saved download cache. The named file in the app's private files is read whole and
 * unmarshalled into a Parcel. AudioCacheMap.CREATOR then rebuilds the map, which is broadcast as
 * LOADED; a failure is broadcast as ERROR. Both replies carry the file name back, so a receiver
 * can match the reply to its request.
 */
package com.selvolor.allbirdsoundsready;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads back a download cache that AudioCacheSaver wrote and broadcasts it.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as the error reply; only a complete read and rebuild replaces it.
        Intent result = new Intent("com.selvolor.allbirdsoundsready.AudioCacheLoader.broadcast.ERROR");
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it must be rewound before CREATOR
            // reads.
            parcel.setDataPosition(0);
            AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            result = new Intent("com.selvolor.allbirdsoundsready.AudioCacheLoader.broadcast.LOADED")
                    .putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | RuntimeException e) {
            // a missing or damaged file is reported as an error
        } finally {
            parcel.recycle();
        }
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
