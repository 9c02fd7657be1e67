/*
 * Fetches the status page of a stream's host in the background and parses its comma-separated body
 * into a TrackMetadata. doInBackground builds the page URL from the stream URL, reads the whole
 * body as UTF-8 and passes it to parse, which strips tags and splits off the seven fields.
 */
package com.mivorio.dev455392.app963495;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, http://host:port/7.html, whose body holds
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * The result is null when the page cannot be fetched or read.
 */
public class MetadataLoader extends TrackInfoTask<String> {

    public interface MetadataLoaderCallback extends TrackInfoCallback {
    }

    public interface TrackCallback {
        void onLoaded(TrackMetadata result);

        void onError(String compressedHtml, int error);
    }

    public MetadataLoader(MetadataLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers answer the status page only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            // Network failures and non-numeric fields both give null.
            return null;
        }
    }

    static TrackMetadata parse(String html) {
        // The song title is last and may hold commas itself.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields is not a status line.
        if (values.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(values[0].trim());
        metadata.status = Integer.parseInt(values[1].trim());
        metadata.peakListeners = Integer.parseInt(values[2].trim());
        metadata.maxListeners = Integer.parseInt(values[3].trim());
        metadata.uniqueListeners = Integer.parseInt(values[4].trim());
        metadata.bitrate = Integer.parseInt(values[5].trim());
        metadata.title = values[6].trim();
        return metadata;
    }
}
