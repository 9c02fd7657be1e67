/*
 * An IntentService that downloads one URI per queued intent to a file or directory on its worker
 * thread and reports each stage through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR
 * and CANCELLED. onHandleIntent reads the extras, and downloadFile resolves the target, holds a
 * Wi-Fi lock and hands the transfer to FileFetcher.fetch with a DownloadProgressListener that
 * turns progress callbacks into PROGRESS broadcasts. Cancels arrive through onStartCommand on the
 * main thread, which compares the cancel's URI and timestamp with those of the current download
 * and sets the shared volatile cancelled flags. When there is an originating intent, each
 * broadcast copies its extras so receivers can match the broadcast to their request.
 */
package com.mivorio.dev455392.app963495;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app963495.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app963495.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app963495.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev455392.app963495.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev455392.app963495.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app963495.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app963495.extra.FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app963495.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app963495.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app963495.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app963495.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app963495.extra.TIMESTAMP";
    private static final String EXTRA_BYTES = "com.mivorio.dev455392.app963495.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app963495.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app963495.extra.ERROR_MESSAGE";
    /**
     * Set in onCreate; every broadcast goes through it, so receivers must register with the same
     * app-local LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * fromUri and timestamp describe the download being handled; the worker thread writes them in
     * onHandleIntent and onStartCommand reads them on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download; onDestroy and onStartCommand reach through it to set its own
     * cancelled flag.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the file that holds the content, or null when a parameter is null or the fetch threw
     * an IOException, in which case ERROR has been broadcast. With overwrite false and an existing
     * target it returns that file without fetching or broadcasting anything.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
    {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory())
        {
            // determine filename
            String toFilename = URLUtil.guessFileName(fromUri, null, null);
            if (toFilename == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            else
            {
                toFile = new File(toFile, toFilename);
            }
        }

        // return immediately if file exists and overwrite is false
        if (!overwrite && toFile.exists())
            return toFile;

        // transfer the file
        // create wifi lock
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // Without reference counting a single release undoes any acquire, so the one
                // isHeld check and release in finally is enough.
                wifiLock.setReferenceCounted(false);

                // acquire wifi lock
                try
                {
                    // If the lock is refused, the stack trace is printed and the download goes
                    // ahead without it.
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException uoe)
                {
                    uoe.printStackTrace();
                }
            }

            // broadcast that downloading started and register for callbacks so we can broadcast progress
            String absolutePath = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(intent);

            // The listener gets a copy of the original intent and is stored in the field before
            // fetch starts, so a cancel arriving mid-transfer can flag it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // An IOException from the fetch becomes an ERROR broadcast below and a null result.
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        }
        catch (IOException e)
        {
            // show error
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally
        {
            // isHeld guards against releasing a lock whose acquire failed above.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the broadcast helpers can
        // rely on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // set cancelled flag to true to prevent other work being done
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was carried out in onStartCommand; it asks for no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // get params
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which onStartCommand treats as unset, so any cancel for
        // the same URI then matches.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

        // Only the URI and target path are required; the accept header and MIME list are passed on
        // as read, possibly null.
        if (fromUri == null || toPath == null)
        {
            // invalid parameters
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // download the file
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins here: a finished file gets CANCELLED instead of DOWNLOADED, and a
        // failed fetch gets CANCELLED after its ERROR.
        if (cancelled)
        {
            // file downloading was cancelled
            broadcastCancelled(fromUri, intent);
            return;
        }

        // broadcast the success result
        if (downloadedFile != null)
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // Example: a cancel stamped 1000 against a download stamped 900 matches, but one
                // stamped 800 does not, so an older cancel cannot stop a newer request for the
                // same URI; a 0 on either side skips the test.
                boolean timestampMatchesOrNotSet = ((timestamp == 0 || this.timestamp == 0) || timestamp >= this.timestamp);
                // A cancel without a URI extra stops whatever is running, an empty URI matches
                // nothing, and otherwise the URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatchesOrNotSet))
                {
                    // cancel current download operation/queued operations
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // CANCELLED carries the current download's URI, not the cancel's;
                    // onHandleIntent sends another CANCELLED once the running download returns.
                    broadcastCancelled(this.fromUri, intent);
                    // Without a start id, stopSelf stops the service even with intents still
                    // queued, which leads to onDestroy.
                    stopSelf();
                }
            }
        }
        // Cancel intents also go to the superclass, which queues them for onHandleIntent; it skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras with an Intent copies that intent's extras, as getExtras does in the other
        // broadcast methods.
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A per-download callback for FileFetcher: it receives the total size, supplies the chunk size
     * and turns each progress report into a broadcast, and it returns its cancelled flag to the
     * fetcher.
     */
    private final class DownloadProgressListener implements FileFetcher.FileFetchCallback
    {
        private Intent originalIntent;
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getChunkSize()
        {
            // 5% of the total, but at least 2 MiB: 100 MiB gives 5242880-byte chunks, while 10 MiB
            // gives max(524288, 2097152) = 2 MiB, as does a total still 0 before setTotalBytes.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public boolean reportProgress(long totalBytesDownloaded)
        {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled)
            {
                // report progress to caller
                FileDownloader.this.broadcastProgress(fromUri, totalBytesDownloaded, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Receivers read progress as EXTRA_BYTES so far out of EXTRA_TOTAL_BYTES.
     */
    private void broadcastProgress(String fromUri, long totalBytesDownloaded, long totalBytes, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_BYTES, totalBytesDownloaded);
        intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
