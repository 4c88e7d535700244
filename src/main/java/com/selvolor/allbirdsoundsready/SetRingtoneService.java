/*
 * Handles each intent on the IntentService worker thread: reads track, asset folder and sound type
 * from extras and builds the media store values. From Android 10 on, the media store row is
 * inserted first and the bytes written through it; before that the file is copied into the public
 * folder and then registered by path. The new content URI becomes the default for the type and a
 * RINGTONE_SET broadcast reports success; an IOException or RuntimeException instead sends an
 * ERROR broadcast with its message.
 */
package com.selvolor.allbirdsoundsready;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder for its sound type, registers the copy with the media store
 * and makes it the device's default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extras and broadcast actions read and sent here; callers and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.selvolor.allbirdsoundsready.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone; any type other than alarm or notification also
        // goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The part after the last slash, or the whole uri when it has none; it names the copy
            // and picks its MIME type.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table;
            // The order differs by version: from Q the row comes first and its file is written
            // after insert, before Q the file is written first and its path goes into DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and hands it out to write.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Fails only when the folder is missing and cannot be made.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot make " + dir);
                }
                File copy = new File(dir, name);
                // FileOutputStream replaces a file of the same name already in the folder.
                copy(open(item, folder), new FileOutputStream(copy));
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                table = MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(table, values);
            // A null URI means no row was made, so no default is set and the error broadcast is
            // sent.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Fills the file behind the new row with the track's bytes.
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "RINGTONE_TYPE", type));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always a
            // string.
            sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.selvolor.allbirdsoundsready.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read by their path within the folder, web URLs are streamed, and anything
        // else opens as a local file after normalize.
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(AudioItem.normalize(item.uri));
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // Both streams are closed here even when a read or write fails, so callers hand them over
        // and must not close them.
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static String mimeType(String name) {
        // Matches on extension only, ignoring case: "Bird.OGG" gives audio/ogg, and any other
        // extension gives audio/mpeg.
        String lower = name.toLowerCase();
        return lower.endsWith(".wav") ? "audio/x-wav" : lower.endsWith(".ogg") ? "audio/ogg"
                : lower.endsWith(".m4a") ? "audio/mp4" : "audio/mpeg";
    }
}
