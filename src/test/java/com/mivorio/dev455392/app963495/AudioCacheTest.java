/*
 * Robolectric tests drive AudioCacheService through its start intents and check the broadcasts,
 * status changes, files and foreground state it leaves behind; the last three tests call
 * FileFetcher directly. setUp starts StandInServer for the URLs and registers one recorder for
 * every cache broadcast action, and tearDown destroys each service startCache built. The worker
 * services the cache starts do not run by themselves. drive takes each started intent and runs the
 * matching worker synchronously, idling the main looper in between so broadcasts arrive in order.
 * runningDownloader and waitFor cover the cases where a download must be in flight on its own
 * thread.
 */
package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X and B build on P: extras are read as X plus a name, and actions are matched as B plus a
     * name.
     */
    private static final String P = "com.mivorio.dev455392.app963495.";
    private static final String X = P + "extra.";
    private static final String B = P + "AudioCache.broadcast.";
    /**
     * The IntentService classes that drive runs in process; it hands any other started intent back
     * to the test.
     */
    private static final List<Class<? extends IntentService>> WORKERS = Arrays.asList(
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded cache broadcast, oldest first; last and statuses search this list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers that startCache created, destroyed in tearDown; a test that destroys one itself
     * removes it first so it is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private String url;

    @Before
    public void setUp() throws Exception {
        url = StandInServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Every action the tests inspect; the category is added too, so broadcasts that carry
        // CATEGORY_DEFAULT still match.
        for (String action : new String[] {"ERROR", "LOADED", "SAVED", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
            filter.addAction(B + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private AudioCacheService startCache() {
        // The START intent uses startId 1, and send uses 2 for later requests.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
        caches.add(cache);
        return cache.get();
    }

    private void send(AudioCacheService cache, Intent intent) {
        // Calls onStartCommand directly, then idles so broadcasts posted to the main looper reach
        // the recorder.
        cache.onStartCommand(intent, 0, 2);
        idle();
    }

    private static Intent download(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the downloader, loader, saver and updater intents the cache started, one at a time as
    // the system would, with their broadcasts delivered in between; returns the other intents.
    private List<Intent> drive() {
        List<Intent> others = new ArrayList<>();
        idle();
        // getNextStartedService removes each intent it returns, so the loop ends once every
        // started service has been taken, including services a worker started.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends IntentService> worker = null;
            for (Class<? extends IntentService> c : WORKERS) {
                if (c.getName().equals(next.getComponent().getClassName())) worker = c;
            }
            if (worker == null) {
                others.add(next);
            } else {
                // create, handleIntent and destroy run the worker's onHandleIntent synchronously
                // on the test thread.
                Robolectric.buildIntentService(worker, next).create().handleIntent().destroy();
            }
        }
        return others;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most about ten seconds (1000 × 10 ms), idling each time so broadcasts
        // posted from other threads are delivered; the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Runs the next started download on the downloader's own worker thread, as on a device, and
    // returns once it fetches
    private IntentServiceController<FileDownloader> runningDownloader() throws InterruptedException {
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // Takes the download intent the cache started and hands it to the real onStartCommand,
        // which queues it for the service's worker thread.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Its broadcasts wait on the main thread, so the cache still sees the download queued
        while (downloader.get().progressListener == null) {
            Thread.sleep(1);
        }
        return downloader;
    }

    private Intent last(String action) {
        // Searches newest first, so a repeated action yields its latest broadcast; returns null
        // when none arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((B + action).equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        return null;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Keeps the STATUS extra of each STATUS_CHANGE for this uri in arrival order, e.g.
            // QUEUED, DOWNLOADING, DOWNLOADED.
            if ((B + "STATUS_CHANGE").equals(b.getAction()) && uri.equals(b.getStringExtra(X + "FILE"))) {
                statuses.add(b.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadLandsUnderAUniqueNameAndPlays() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url + "/audio/x.wav";
        // Another file already has the track's name
        File taken = new File(cache.getCacheFilePath("x.wav"));
        taken.getParentFile().mkdirs();
        // The file is created empty, so a length of 0 at the end shows the download went to
        // another name.
        assertTrue(taken.createNewFile());
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        // The PendingIntent targets AudioService, so drive returns its PLAY intent instead of
        // running it.
        send(cache, download(uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        // Queuing a download puts the cache into the foreground with the download notification
        // straight away.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        List<Intent> started = drive();

        String path = last("DOWNLOADED").getStringExtra(X + "TO_PATH");
        // Because x.wav is taken, the cache picks x-1.wav.
        assertEquals(cache.getCacheFilePath("x-1.wav"), path);
        assertEquals(16044, new File(path).length());
        assertEquals(0, taken.length());
        assertEquals(P + "audio.action.PLAY", started.get(0).getAction());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));

        // A repeat request for a downloaded uri answers ALREADY_IN_CACHE with the same path and
        // starts no worker.
        send(cache, download(uri));
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void requestsThatEndEarlyLeaveTheForeground() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url + "/audio/early.wav";
        // The empty uri ends at once and the second request ends after its download; the
        // foreground is given up either way.
        send(cache, download(""));
        send(cache, download(uri));
        drive();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A request for a file already on disk also leaves the service out of the foreground, and
        // the item reads READY.
        send(cache, download(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url + "/audio/delete.wav";
        send(cache, download(uri));
        drive();
        File file = new File(cache.getLocalPath(uri));
        assertTrue(file.exists());

        send(cache, new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri));
        // DELETED is awaited by polling, not by drive.
        waitFor(() -> last("DELETED") != null);

        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void deleteEndsAfterTheServiceIsDestroyed() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url + "/audio/late.wav";
        send(cache, download(uri));
        drive();
        File file = new File(cache.getLocalPath(uri));

        // delete returns true here, and the service is destroyed before DELETED arrives.
        assertTrue(cache.delete(uri));
        // Removed so tearDown does not destroy it a second time.
        caches.remove(0).destroy();
        waitFor(() -> last("DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        AudioCacheService first = startCache();
        String uri = url + "/audio/saved.wav";
        send(first, download(uri));
        drive();
        // The position is stored with the item and checked after the reload.
        first.setPosition(uri, 5000);
        send(first, new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "saved.dat"));
        drive();
        assertEquals("saved.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        // Removed so tearDown skips it; the next line drops the in-memory map for saved.dat, so
        // the second service must read the file.
        caches.remove(0).destroy();
        // As in a new process, only the file is left
        AudioCacheService.putCacheMap("saved.dat", null);

        AudioCacheService second = startCache();
        // Fetched before a cache is open, and kept when one is
        String unnamed = url + "/audio/unnamed.wav";
        send(second, download(unnamed));
        drive();
        // openCache starts the loader, which drive then runs.
        second.openCache("saved.dat");
        drive();

        assertEquals("saved.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        CacheItem item = second.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // 5000 is the position set on the first service.
        assertEquals(5000, item.position);
        // item.filePath is a name inside the cache directory, turned into a full path by
        // getCacheFilePath.
        assertTrue(new File(second.getCacheFilePath(item.filePath)).exists());
        assertTrue(second.isDownloaded(unnamed));
    }

    @Test
    public void unreadableCacheFileEndsInError() throws Exception {
        try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // A file holding only '{' cannot be parsed, so the load fails.
            out.write('{');
        }
        AudioCacheService cache = startCache();
        cache.openCache("bad.dat");
        drive();
        // The ERROR broadcast for the failed load carries an empty FILE extra, and no LOADED
        // follows.
        assertEquals("", last("ERROR").getStringExtra(X + "FILE"));
        assertNull(last("LOADED"));
    }

    @Test
    public void htmlPageEndsInError() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url + "/page.html";
        send(cache, download(uri));
        drive();

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        // The ERROR's FILE extra names the content type that was refused.
        assertTrue(last("ERROR").getStringExtra(X + "FILE").contains("text/html"));
        // Nothing is left at the path the item would have used.
        assertFalse(new File(cache.getLocalPath(uri)).exists());
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url + "/audio/cancel.wav";
        send(cache, download(uri));
        // The download is now in flight, so the cancel reaches a running fetch.
        IntentServiceController<FileDownloader> downloader = runningDownloader();

        cache.cancelDownload(uri);
        // cancelDownload started a cancel intent for the downloader, which is handed to the
        // running instance with startId 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Once at the cancel and once when the fetch stops
        waitFor(() -> Collections.frequency(statuses(uri), "CANCELLED") == 2);
        downloader.destroy();
    }

    @Test
    public void cancelOfAQueuedDownloadIsNoError() {
        AudioCacheService cache = startCache();
        String uri = url + "/audio/queued.wav";
        send(cache, download(uri));
        cache.cancelDownload(uri);
        // The downloader only stops the download it runs; the cancel is queued behind this one
        drive();
        assertNull(last("ERROR"));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
    }

    @Test
    public void cancelWithoutExtrasEndsADownloadForAnotherCache() throws Exception {
        AudioCacheService cache = startCache();
        // The download is queued while first.dat is open and is still running when second.dat
        // opens.
        cache.openCache("first.dat");
        drive();
        send(cache, download(url + "/audio/bare.wav"));
        IntentServiceController<FileDownloader> downloader = runningDownloader();
        cache.openCache("second.dat");

        // Cancels whatever runs
        downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2);
        // The foreground stops, so the cache let go of the cancelled download even though it
        // belongs to first.dat.
        waitFor(() -> shadowOf(cache).isForegroundStopped());
        downloader.destroy();
    }

    @Test
    public void downloadForAnotherCacheIsMarkedInItsFile() throws Exception {
        AudioCacheService cache = startCache();
        cache.openCache("first.dat");
        String uri = url + "/audio/other.wav";
        send(cache, download(uri));
        // missing.wav fails, so both a success and an error end after second.dat is open.
        send(cache, download(url + "/missing.wav"));
        // The screen switches caches before the downloads end
        cache.openCache("second.dat");
        drive();
        // The failed one is let go too
        assertTrue(shadowOf(cache).isForegroundStopped());

        String path = last("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertTrue(new File(path).exists());
        // The open cache does not take the item, but first.dat's file records it as downloaded at
        // the path DOWNLOADED gave.
        assertFalse(cache.hasItem(uri));
        CacheItem item = AudioCacheMap.read(app, "first.dat").getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(path, cache.getCacheFilePath(item.filePath));
    }

    // Records the fetcher's calls; stops at the first report when told to
    private static class Fetch implements FileFetcher.FileFetchCallback {
        /**
         * Each running total passed to reportProgress, in call order.
         */
        final List<Long> reports = new ArrayList<>();
        final boolean cancel;
        /**
         * Stays -1 unless setTotalBytes is called.
         */
        long total = -1;

        Fetch(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }

        @Override
        public int getChunkSize() {
            // The fetcher reports after each chunk of this many bytes.
            return 5000;
        }

        @Override
        public boolean reportProgress(long totalBytesDownloaded) {
            reports.add(totalBytesDownloaded);
            // Returning true makes the fetcher stop, as the cancel test shows.
            return cancel;
        }
    }

    @Test
    public void fetcherReportsEachChunkAndTheEnd() throws Exception {
        File file = new File(app.getFilesDir(), "tone.wav");
        Fetch fetch = new Fetch(false);
        FileFetcher.fetch(url + "/audio/tone.wav", file, "audio/*", Collections.singletonList("text/html"), fetch);

        assertEquals(16044, fetch.total);
        assertEquals(16044, file.length());
        assertEquals(16044, (long) fetch.reports.get(fetch.reports.size() - 1));
        // Each report except the last is at least one chunk past the one before, e.g. a report at
        // 5000 is followed by one at 10000 or more; the last is the full 16044.
        for (int i = 0; i < fetch.reports.size() - 1; i++) {
            assertTrue(fetch.reports.get(i) - (i > 0 ? fetch.reports.get(i - 1) : 0) >= 5000);
        }
    }

    @Test
    public void fetcherStopsWhenCancelledAndLeavesNoFile() throws Exception {
        File file = new File(app.getFilesDir(), "stream.mp3");
        Fetch fetch = new Fetch(true);
        // Fetch(true) answers true at the first report.
        FileFetcher.fetch(url + "/stream", file, "audio/*", null, fetch);

        // There is exactly one report, and the stopped fetch leaves no partial file.
        assertEquals(1, fetch.reports.size());
        assertFalse(file.exists());
    }

    @Test
    public void fetcherSavesOnlyAnAcceptableAnswer() throws Exception {
        File file = new File(app.getFilesDir(), "page.html");
        // A refused content type and a failed request both throw IOException and leave no file.
        for (String path : new String[] {"/page.html", "/missing.wav"}) {
            try {
                FileFetcher.fetch(url + path, file, "audio/*", Collections.singletonList("text/html"), new Fetch(false));
                fail(path);
            } catch (IOException e) {
                assertFalse(file.exists());
            }
        }
        // Without a list every type is taken
        FileFetcher.fetch(url + "/page.html", file, null, null, new Fetch(false));
        // With a null type and a null list, the HTML page was saved, so the file has bytes.
        assertTrue(file.length() > 0);
    }
}
