package com.mivorio.dev455392.app963495;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by source URI. The saver reads it on a worker thread while
 * the service changes it on the main thread, hence the concurrent map. Any setter creates a
 * missing item.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String filename, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    TaskHolder.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    // Every call is reported, so the service counts the cache as changed.
    public void setStatus(String uri, CacheItem.CacheState state) {
        item(uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public void setFilename(String uri, String filename) {
        item(uri).filePath = filename;
    }

    public void setSequence(String uri, int sequence) {
        item(uri).sequence = sequence;
    }

    public void setPosition(String uri, int position) {
        item(uri).position = position;
    }

    // The folder plus the item's file name; null while the item has no file.
    public String getLocalPath(String uri) {
        String filename = getItem(uri).filePath;
        if (filename.length() <= 0) return null;
        return new File(getDirectory(), filename).getAbsolutePath();
    }

    // The app's own folder on external storage, which needs no permission.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev455392.app963495/files/audio_cache").getAbsolutePath();
    }

    // The URL's file name, numbered while that name is on disk or kept for another item.
    // Example: "x.wav", then "x-1.wav", "x-2.wav".
    public String makeUniqueFilename(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        for (int n = 1; isTaken(filename); n++) {
            filename = base + "-" + n + ext;
        }
        return filename;
    }

    private boolean isTaken(String filename) {
        if (new File(getDirectory(), filename).exists()) return true;
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filePath)) return true;
        }
        return false;
    }

    // The other map's items replace ours.
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache file is a JSON object in the app's files folder, one member per URI:
     * {"http://..": {"filePath": "x.wav", "downloaded": true, "state": "DOWNLOADED", "sequence": 0, "position": 0}}
     */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("filePath", item.filePath)
                    .put("downloaded", item.downloaded)
                    .put("state", item.state.name())
                    .put("sequence", item.sequence)
                    .put("position", item.position));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    // Throws FileNotFoundException if there is no such file, IllegalArgumentException for an
    // unknown state.
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.filePath = entry.getString("filePath");
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.sequence = entry.getInt("sequence");
            item.position = entry.getInt("position");
            map.items.put(uri, item);
        }
        return map;
    }
}
