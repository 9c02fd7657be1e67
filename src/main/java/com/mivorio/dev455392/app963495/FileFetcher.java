package com.mivorio.dev455392.app963495;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file on the calling thread. Failures throw IOException; a cancel from
 * the callback returns normally. Either way no partial file is left.
 */
public class FileFetcher
{
    public interface FileFetchCallback
    {
        // 0 when the server sends no length.
        void setTotalBytes(long totalBytes);

        // Bytes between two progress reports; read after setTotalBytes.
        int getChunkSize();

        // Returns true to stop the download.
        boolean reportProgress(long totalBytesDownloaded);
    }

    /**
     * Sends acceptHeader (if not null) as Accept and refuses a response whose MIME type, without
     * parameters, is in unacceptable (may be null). Progress is reported each time another chunk
     * has arrived and once at the end.
     */
    public static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptable, FileFetchCallback cb) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);

            cb.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = cb.getChunkSize();
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
            {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded - reported >= chunkSize)
                    {
                        if (cb.reportProgress(downloaded))
                            return;
                        reported = downloaded;
                    }
                }
                if (downloaded > reported && cb.reportProgress(downloaded))
                    return;
                complete = true;
            }
            finally
            {
                // A cancelled or failed download leaves no partial file.
                if (!complete)
                    toFile.delete();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
