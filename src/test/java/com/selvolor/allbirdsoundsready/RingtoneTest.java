/*
 * Drives the screen through a row's long-press menu to make a track the device's ringtone,
 * notification sound or alarm sound. Robolectric shadows play the part of the system permission
 * screen, the write-settings app op, external storage state and the phone type. Each test picks an
 * entry with choose, answers any write-settings dialog or storage request the screen raises, and
 * then reads the result back from the ringtone manager and media store with defaultSound. The
 * device, screen and its shadow are fields built anew for each test.
 */
package com.selvolor.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Setting a track as ringtone, notification sound or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The one permission the screen requests before copying a track; answerStorage also sends it
     * back as the result's permission names.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    final Device device = new Device();
    final Audio250999 screen = device.launch();
    final ShadowActivity shadowScreen = shadowOf(screen);

    /**
     * Switches this app's write-settings app op between allowed and errored. That mode decides
     * whether the screen must first send the user to the system's write-settings page.
     */
    void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Long-presses row, picks the entry by its text, then idles so the work posted by the choice
     * finishes before any assert.
     */
    void choose(int row, String entry) {
        device.trackMenu(row);
        device.chooseInTrackMenu(entry);
        device.idle();
    }

    /** The media store's title and file of the device's default sound of type; null when none. */
    String[] defaultSound(int type) {
        // Asks for the actual default of that type, which is null when nothing was set. The
        // refusal tests rely on that null to show no sound was set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        if (uri == null) {
            return null;
        }
        try (Cursor c = screen.getContentResolver().query(uri, new String[]{
                MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Only the first row is read; the projection lists TITLE then DATA, so index 0 is the
            // title and index 1 is the file path.
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1)};
        }
    }

    /** Answers the screen's storage permission request as the system's permission screen does. */
    void answerStorage(boolean granted) {
        // Takes the request the screen started for result; the screen must already have asked, or
        // there is nothing to answer. The shadow grant comes before the result so that a later
        // permission check agrees with the answer.
        ShadowActivity.IntentForResult request = shadowScreen.getNextStartedActivityForResult();
        if (granted) {
            shadowOf(device.app).grantPermissions(STORAGE);
        }
        shadowScreen.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        device.idle();
    }

    @Test
    public void setsEachTypeOfSoundToTheCopiedTrack() {
        // Storage is granted up front so no request breaks into the loop. Row i gets entry i: row
        // 0 ringtone, row 1 notification sound, row 2 alarm sound.
        shadowOf(device.app).grantPermissions(STORAGE);
        String[] entries = {"Ringtone", "Notification sound", "Alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            choose(i, entries[i]);
            String[] sound = defaultSound(types[i]);
            // The media store title equals the track title at the same index in the resources. The
            // copied file lies in the public folder for its type and holds more than 1000 bytes,
            // so real audio was written.
            assertEquals(screen.getResources().getStringArray(R.array.Audio250999_track_titles)[i], sound[0]);
            File copy = new File(sound[1]);
            assertEquals(folders[i], copy.getParentFile().getName());
            assertTrue(copy.length() > 1000);
        }
    }

    @Test
    public void withoutWriteSettingsAccessTheScreenAsksFirst() {
        // With write settings refused, choosing a sound first shows a dialog. Its positive button
        // opens ACTION_MANAGE_WRITE_SETTINGS for this app's package URI.
        allowWriteSettings(false);
        choose(1, "Alarm sound");
        AlertDialog ask = (AlertDialog)ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        ShadowActivity.IntentForResult settings = shadowScreen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.selvolor.allbirdsoundsready", settings.intent.getDataString());
        // Access is turned on before the settings page returns, and that return alone moves the
        // screen on to its storage request. Once storage is granted, row 1's Blackbird becomes the
        // alarm sound.
        allowWriteSettings(true);
        shadowScreen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(STORAGE[0], shadowScreen.getLastRequestedPermission().requestedPermissions[0]);
        answerStorage(true);
        assertEquals("Blackbird", defaultSound(RingtoneManager.TYPE_ALARM)[0]);

        // Second round: the negative button opens no settings page, and a settings result that
        // arrives later still sets no notification sound. Declining drops the pending choice.
        allowWriteSettings(false);
        choose(2, "Notification sound");
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.idle();
        assertNull(shadowScreen.getNextStartedActivityForResult());
        allowWriteSettings(true);
        shadowScreen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        device.idle();
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutStoragePermissionTheScreenAsksForIt() {
        choose(0, "Notification sound");
        // The storage request uses request code 2. A denial sets nothing, choosing again asks
        // again, and a grant then makes row 0's Robin the notification sound.
        assertEquals(2, shadowScreen.getLastRequestedPermission().requestCode);
        answerStorage(false);
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        choose(0, "Notification sound");
        answerStorage(true);
        assertEquals("Robin", defaultSound(RingtoneManager.TYPE_NOTIFICATION)[0]);
    }

    @Test
    public void refusesWithoutStorageALiveStreamOrAPhone() {
        shadowOf(device.app).grantPermissions(STORAGE);
        // Each refusal ends in a toast and sets nothing. The first case is removed storage, which
        // is mounted again for the later steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Alarm sound");
        assertEquals("No storage is mounted to keep the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The screen reads the item from the service's playlist, so marking that item a stream
        // makes the ringtone refusal about live streams.
        device.service(AudioService.class).getPlaylist().itemAt(1).stream = AudioItem.Kind.STREAM;
        choose(1, "Ringtone");
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());

        shadowOf(device.app).denyPermissions(STORAGE);
        choose(2, "Ringtone");
        // The phone type is set to none while the permission request is still open. This shows the
        // phone check runs after the permission answer. Once it fails, the track menu no longer
        // offers Ringtone.
        shadowOf((TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorage(true);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertFalse(device.trackMenu(2).contains("Ringtone"));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }
}
