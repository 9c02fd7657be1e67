/*
 * An intent names the track, the asset folder it may sit in and the ringtone type. onHandleIntent
 * runs setRingtone on the IntentService worker thread, then broadcasts RINGTONE_SET, or ERROR when
 * an IOException escapes. setRingtone works in a fixed order: it picks the directory and
 * MediaStore flag for the type, opens the source, inserts the MediaStore row, copies the bytes
 * into the file or the row's stream, and sets the default only after the copy has finished.
 */
package com.mivorio.dev455392.app963495;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Copies a track to the shared sound directory of a ringtone type, adds it to the MediaStore as
// that kind of sound and makes it the default for the type. The result is a local broadcast.
public class SetRingtoneService extends IntentService {
    /**
     * Each extra name and each broadcast action starts with this prefix, and receivers match on
     * the full string.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app963495.SetRingtoneService.";

    public SetRingtoneService() {
        // The name labels the IntentService's worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type is treated as a ringtone request.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Success is assumed; only an IOException from setRingtone switches the action to ERROR,
        // and any other exception propagates before a broadcast is sent.
        String action = PREFIX + "RINGTONE_SET";
        try {
            setRingtone(audioItem, folder, type);
        } catch (IOException e) {
            action = PREFIX + "ERROR";
        }
        Intent result = new Intent(action);
        // A filter matches only if it lists every category the intent carries, so receivers must
        // add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem audioItem, String folder, int type) throws IOException {
        String dirName;
        ContentValues values = new ContentValues();
        // Any type other than notification or alarm falls to the ringtone branch, for both the
        // directory and the MediaStore flag.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                break;
            case RingtoneManager.TYPE_ALARM:
                dirName = Environment.DIRECTORY_ALARMS;
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                break;
            default:
                dirName = Environment.DIRECTORY_RINGTONES;
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
        }

        // A bundled track lies under assets/<folder>/; any other is fetched from its URL.
        String fileName;
        InputStream in;
        if (audioItem.isAsset()) {
            // For an asset, the uri field holds the file name relative to the asset folder.
            fileName = audioItem.uri;
            in = getAssets().open(folder + "/" + audioItem.uri);
        } else {
            // The name is the last path segment, e.g. a URL whose path ends in /tone.mp3 gives
            // tone.mp3.
            fileName = Uri.parse(audioItem.uri).getLastPathSegment();
            HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
            in = connection.getInputStream();
        }
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // The MIME type is looked up from the file name's extension; an unknown extension yields
        // null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        // From API 29 the MediaStore places the file in the public directory; before that the app
        // writes the file there itself and names its path.
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            file = new File(dir, fileName);
            // The row points at the path before any bytes are written there.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A row for the same path is replaced, since _data is unique
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        }
        // The returned content Uri is both the copy target from Q on and the value set as the
        // default.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            // The try block below normally closes the source, but this early exit would skip it.
            in.close();
            throw new IOException("MediaStore refused " + fileName);
        }
        // Before Q the bytes go to the file the row names; from Q the resolver opens a stream to
        // the file it placed.
        try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The input is closed even when a write fails; try-with-resources closes the output.
            in.close();
        }
        // An IOException in the copy skips this call, so the default is not changed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
