/*
 * Checks that SetRingtoneService copies a track into the public ringtone, notification or alarm
 * folder and makes it the default sound, and that the screens refuse or defer such requests. setUp
 * reports external storage as mounted, binds the player and records each RINGTONE_SET or ERROR
 * broadcast by its name after the service prefix. Some tests run the service directly with
 * serviceIntent(); others drive a screen's context menu and then run whatever service intent it
 * started with runStartedService(). defaultSound() then follows the system default URI to its
 * MediaStore row to find the written file.
 */
package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String P = "com.mivorio.dev455392.app963495.SetRingtoneService.";
    // Context menu groups of the screens
    private static final int RINGTONE = 1, ALARM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.bindAudioService();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removing the prefix turns "…SetRingtoneService.RINGTONE_SET" into
                // "RINGTONE_SET".
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /**
     * itemType and uri describe the source track; type is a RingtoneManager type. The folder
     * Audio523472 matches the asset path the bundled tracks are read from.
     */
    private static Intent serviceIntent(AudioItem.Type itemType, String uri, int type) {
        AudioItem item = new AudioItem();
        item.type = itemType;
        item.uri = uri;
        item.title = "Tone";
        return new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio523472")
                .putExtra(P + "RINGTONE_TYPE", type);
    }

    private void runService(Intent intent) {
        // handleIntent runs the service synchronously; idling the main looper then delivers its
        // local broadcasts to results.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the SetRingtoneService intent the screen started; false when it started none.
    private boolean runStartedService() {
        // Runs only the first SetRingtoneService intent found; returning false lets a test assert
        // that the screen started none.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                runService(intent);
                return true;
            }
        }
        return false;
    }

    // The file of the type's default sound, by its MediaStore row, which must carry the flag.
    private File defaultSound(int type, String flag) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Column 0 is the file path and column 1 the type flag, which must be 1 for the row the
        // default points to.
        try (Cursor cursor = app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(1));
            return new File(cursor.getString(0));
        }
    }

    private String firstAsset() {
        return app.getResources().getStringArray(R.array.Audio523472_track_files)[0];
    }

    @Test
    public void setsDefaultForEachTypeFromBundledTrack() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        // The bundled asset's length is the expected size of each copy.
        long size = app.getAssets().openFd("Audio523472/" + firstAsset()).getLength();
        // types, dirs and flags are parallel arrays, so index i checks one kind of default sound
        // end to end.
        for (int i = 0; i < 3; i++) {
            runService(serviceIntent(AudioItem.Type.ASSET, firstAsset(), types[i]));
            File copy = defaultSound(types[i], flags[i]);
            assertEquals(dirs[i], copy.getParentFile().getName());
            assertEquals(size, copy.length());
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void remoteFileIsFetchedByUrl() throws Exception {
        runService(serviceIntent(AudioItem.Type.REMOTE, StandInServer.start() + "/audio/remote.wav",
                RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        File copy = defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION);
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        // Only a non-empty file is checked, since the served file's size is not known here.
        assertTrue(copy.length() > 0);
    }

    @Test
    public void missingTrackBroadcastsErrorAndKeepsDefault() {
        runService(serviceIntent(AudioItem.Type.ASSET, "missing.wav", RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList("ERROR"), results);
        // A failed copy leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storagePermissionIsRequestedThenSoundIsSet() throws Exception {
        // With the permission denied, choosing Alarm requests storage access and starts no
        // service; granting it and delivering the result then starts the deferred request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio523472 activity = Robolectric.buildActivity(Audio523472.class).setup().get();
        // RoboMenu.add takes group, item id, order and title; the group picks the sound type and
        // item id 0 is the first row.
        activity.onContextItemSelected(new RoboMenu().add(ALARM, 0, 0, "Alarm sound"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertFalse(runStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(runStartedService());
        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        File copy = defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM);
        assertEquals(app.getAssets().openFd("Audio523472/" + firstAsset()).getLength(), copy.length());
    }

    @Test
    public void ringtoneWithoutPhoneRadioShowsWifiMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio523472 activity = Robolectric.buildActivity(Audio523472.class).setup().get();
        // A phone type of NONE makes the screen show the Wi-Fi message instead of setting a
        // ringtone.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(new RoboMenu().add(RINGTONE, 0, 0, "Ringtone"));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(runStartedService());
    }

    @Test
    public void alarmOnLiveStreamIsRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Audio523477.class).setup().get();
        // Runs the screen's LOAD and EXPAND so the list holds the stream entry.
        Host.runStartedServices();
        // The stream entry's position in the track types array becomes the menu item id, which
        // selects that row.
        int stream = Arrays.asList(app.getResources().getStringArray(R.array.Audio523477_track_types)).indexOf("stream");
        activity.onContextItemSelected(new RoboMenu().add(ALARM, stream, 0, "Alarm sound"));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(runStartedService());
    }

}
