/*
 * Tests the audio cache service under Robolectric against a local HTTP server, recording the cache
 * and downloader broadcasts that each test waits on and counts. The service is created directly.
 * The services it starts (downloader, saver, loader and updater) run only when a test starts them
 * by hand, so each test decides the order in which downloads, saves and loads take place. Each
 * test then checks item states, files on disk, saved cache files and the foreground notification.
 * The last test uses a cache map on its own to check least-recently-used eviction.
 */
package com.welleVio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.welleVio.TestSupport.app;
import static com.welleVio.TestSupport.count;
import static com.welleVio.TestSupport.idle;
import static com.welleVio.TestSupport.last;
import static com.welleVio.TestSupport.nextStarted;
import static com.welleVio.TestSupport.startNext;
import static com.welleVio.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Action prefix of the cache service's broadcasts; a suffix such as DOWNLOADED completes the
     * action.
     */
    private static final String CACHE = "com.welleVio.AudioCache.broadcast.";
    /**
     * Action prefix of the downloader's broadcasts, of which only CANCELLED is recorded here.
     */
    private static final String DOWNLOADER = "com.welleVio.FileDownloader.broadcast.";
    /**
     * Extra key that carries a track's URL, for the CANCELLED broadcast one test sends by hand.
     */
    private static final String FROM_URI = "com.welleVio.extra.FROM_URI";

    private TestSupport.Server server;
    private List<Intent> broadcasts;
    /**
     * One test replaces this mid-way to imitate a new process, so tearDown destroys whichever
     * service is current.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        server = new TestSupport.Server();
        // create() runs onCreate only, so no start command reaches the service until a test sends
        // one.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Collects broadcasts with these actions in arrival order, for count and last to inspect.
        broadcasts = TestSupport.record(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "SAVED",
                CACHE + "LOADED", CACHE + "ERROR", CACHE + "STATUS_CHANGE", DOWNLOADER + "CANCELLED");
    }

    @After
    public void tearDown()
    {
        // The service is destroyed before cleanup and before the server stops, while its workers
        // can still reach both.
        controller.destroy();
        TestSupport.cleanUp();
        server.stop();
    }

    /**
     * Downloads url to completion and returns its cache path. The DOWNLOADED count is read first
     * so the wait is for one more than before, which lets a test call this after earlier
     * downloads. download must return true, and the downloader start it queues runs only when
     * startNext hands it over.
     */
    private String downloadTrack(final String url) throws InterruptedException
    {
        final long downloaded = count(broadcasts, CACHE + "DOWNLOADED");
        assertTrue(service.download(url));
        startNext(FileDownloader.class);
        waitFor(() -> count(broadcasts, CACHE + "DOWNLOADED") > downloaded);
        return service.getFilePath(url);
    }

    /**
     * For example intent("DELETE", "FROM_URI", url) gives action
     * com.welleVio.AudioCache.action.DELETE with the URL under com.welleVio.extra.FROM_URI.
     */
    private static Intent intent(String action, String extra, String value)
    {
        return new Intent("com.welleVio.AudioCache.action." + action).putExtra("com.welleVio.extra." + extra, value);
    }

    @Test
    public void downloadIntentCachesTheTrackThenFindsItInCache() throws Exception
    {
        // 100000 bytes is under the downloader's least chunk of 2 MiB, so the only progress update
        // is the final one at the full length.
        byte[] body = TestSupport.bytes(100000);
        String url = server.serve("/song.mp3", "audio/mpeg", body);
        // The test later checks that this is the first broadcast the app sends, which shows
        // autoplay fired once the track was cached.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        final List<Integer> progressShown = new ArrayList<>();
        // Registered after the service's receiver, so it sees the notification that one posted
        BroadcastReceiver progressWatcher = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Reads the progress the download notification showed at the moment this PROGRESS
                // broadcast arrived.
                progressShown.add(shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        IntentFilter filter = new IntentFilter(DOWNLOADER + "PROGRESS");
        // An intent that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(progressWatcher, filter);

        Intent download = intent("DOWNLOAD", "FROM_URI", url).putExtra("com.welleVio.extra.AUTOPLAY", true)
                .putExtra("com.welleVio.extra.AUTOPLAY_INTENT", autoplay);
        // Sent straight to the service with start id 1, so the item is QUEUED and the service is
        // in the foreground before any downloader runs.
        service.onStartCommand(download, 0, 1);
        assertEquals(CacheItem.State.QUEUED, service.getItem(url).state);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        startNext(FileDownloader.class);
        waitFor(() -> count(broadcasts, CACHE + "DOWNLOADED") == 1);
        // Unregistered before the checks so that progressShown cannot change under them.
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(progressWatcher);

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertEquals(service.getBaseDir(), new File(item.filePath).getParent());
        assertArrayEquals(body, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(item.filePath, last(broadcasts, CACHE + "DOWNLOADED").getStringExtra("com.welleVio.extra.TO_PATH"));
        // With the 100000-byte body a single update arrives, so the list reads "[100000]".
        assertEquals("[" + body.length + "]", progressShown.toString());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URL still returns true, but it yields ALREADY_IN_CACHE and
        // starts no downloader.
        assertTrue(service.download(url));
        idle();
        assertEquals(item.filePath, last(broadcasts, CACHE + "ALREADY_IN_CACHE").getStringExtra("com.welleVio.extra.TO_PATH"));
        assertNull(shadowOf(app()).getNextStartedService());
        // Nothing to download, so no notification is left behind
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception
    {
        // requested opens once the server has the request; release holds back the rest of the body
        // until the test allows it.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final byte[] body = TestSupport.bytes(100000);
        String url = server.handle("/slow.mp3", exchange ->
        {
            requested.countDown();
            exchange.sendResponseHeaders(200, body.length);

            try (OutputStream out = exchange.getResponseBody())
            {
                // Only the first 1000 bytes go out before the handler waits, which keeps the
                // download running while the cancel is sent.
                out.write(body, 0, 1000);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            }
            catch (InterruptedException e)
            {
                // Keeps the interrupt flag set for the server thread after the wait is cut short.
                Thread.currentThread().interrupt();
            }
        });

        service.download(url);
        // The controller is kept so that the cancel can reach this same downloader instance.
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);

        try
        {
            // Once the server is asked, the downloader's progress listener is in place
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // The cancel must come while the item is DOWNLOADING, not while it is still QUEUED.
            waitFor(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING);
            service.cancelDownload(url);
            // Delivers the cancel start queued by cancelDownload to the running downloader as
            // start id 2.
            downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);

            // As the system would, once the service stopped itself
            if (shadowOf(downloader.get()).isStoppedBySelf())
            {
                // The service is destroyed only if it stopped itself.
                downloader.destroy();
            }
        }
        finally
        {
            // Runs even when an assertion fails, so the server handler never stays blocked for its
            // full 10 seconds.
            release.countDown();
        }

        // The second CANCELLED comes from the worker, once the download stopped
        waitFor(() -> count(broadcasts, DOWNLOADER + "CANCELLED") == 2);
        assertEquals(CacheItem.State.CANCELLED, service.getItem(url).state);
        // A cancelled download leaves neither the finished file nor the partial one.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getPartialPath(url)).exists());
    }

    @Test
    public void deleteIntentDeletesTheCachedFile() throws Exception
    {
        String url = server.serve("/song.mp3", "audio/mpeg", TestSupport.bytes(1000));
        String path = downloadTrack(url);

        // DELETE names the track by its URL, as DOWNLOAD does.
        service.onStartCommand(intent("DELETE", "FROM_URI", url), 0, 1);
        waitFor(() -> count(broadcasts, CACHE + "DELETED") == 1);

        assertEquals(path, last(broadcasts, CACHE + "DELETED").getStringExtra("com.welleVio.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // After the delete the item is still known to the service, but its state is READY and it
        // no longer counts as cached.
        assertEquals(CacheItem.State.READY, service.getItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsIntoAFreshServiceAndAMissingFileGivesError() throws Exception
    {
        String url = server.serve("/song.mp3", "audio/mpeg", TestSupport.bytes(1000));
        String path = downloadTrack(url);

        service.onStartCommand(intent("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 1);
        // The pause puts the state change below later in time than the save request.
        Thread.sleep(5);
        // A change made after the save began is still unsaved once it is done
        service.setState(url, CacheItem.State.DOWNLOADED);
        // The saver runs only here, after the change has been made.
        startNext(AudioCacheSaver.class);
        waitFor(() -> count(broadcasts, CACHE + "SAVED") == 1);
        assertTrue(app().getFileStreamPath("saved.dat").exists());
        // Start id 2 asks for a save only if something changed; a second SAVED is expected because
        // the change made during the first save is still unsaved.
        service.onStartCommand(intent("SAVE_CACHE", "FILENAME", "saved.dat").putExtra("com.welleVio.extra.ONLY_IF_CHANGED", true), 0, 2);
        startNext(AudioCacheSaver.class);
        waitFor(() -> count(broadcasts, CACHE + "SAVED") == 2);

        // A file other than the current one loads each time it is asked for
        List<Intent> loads = TestSupport.record("com.welleVio.AudioCacheLoader.broadcast.LOADED");

        for (int i = 1; i <= 2; i++)
        {
            service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "saved.dat"), 0, 3);
            startNext(AudioCacheLoader.class);
            // A final copy of i for the lambda: the first pass waits for one LOADED, the second
            // for two.
            final int loaded = i;
            waitFor(() -> loads.size() == loaded);
        }

        // A new process: no map in memory, only the file
        controller.destroy();
        // Drops the in-memory map for this file, so the new service has to read it from disk.
        AudioCacheService.putCacheMap("saved.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Setting the key queues a loader start, which the next line runs.
        service.setCurrentKey("saved.dat");
        startNext(AudioCacheLoader.class);
        // The cache service's own LOADED, which differs from the loader's action recorded above.
        waitFor(() -> count(broadcasts, CACHE + "LOADED") == 1);

        assertTrue(service.isCached(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);

        // A file that was never saved ends in the cache service's ERROR broadcast.
        service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "missing.dat"), 0, 1);
        startNext(AudioCacheLoader.class);
        waitFor(() -> count(broadcasts, CACHE + "ERROR") == 1);
    }

    @Test
    public void switchingKeysKeepsFilesApartAndMergeLoadTakesAnotherIn() throws Exception
    {
        String url = server.serve("/song.mp3", "audio/mpeg", TestSupport.bytes(1000));
        // No first.dat exists yet, so this load ends in the first ERROR.
        service.setCurrentKey("first.dat");
        startNext(AudioCacheLoader.class);
        downloadTrack(url);
        // The last download done saves the current file
        startNext(AudioCacheSaver.class);
        waitFor(() -> count(broadcasts, CACHE + "SAVED") == 1);

        // The new key has its own map, so the track just downloaded is not tracked under it.
        service.setCurrentKey("second.dat");
        assertFalse(service.isTracked(url));
        // Switching starts a saver for first.dat and a loader for second.dat.
        startNext(AudioCacheSaver.class);
        startNext(AudioCacheLoader.class);
        // Two SAVED come from the download and the switch; two ERROR come from loading first.dat
        // and second.dat before either file existed.
        waitFor(() -> count(broadcasts, CACHE + "SAVED") == 2 && count(broadcasts, CACHE + "ERROR") == 2);

        // Load "first.dat" into memory afresh, as a later start would
        AudioCacheService.putCacheMap("first.dat", null);
        // A merge load takes another file's entries into the current map.
        service.startMergeLoad("first.dat");
        startNext(AudioCacheLoader.class);
        // The merge is over once first.dat has been removed from disk.
        waitFor(() -> !app().getFileStreamPath("first.dat").exists());

        assertTrue(service.isCached(url));
        assertNull(AudioCacheService.getCacheMap("first.dat"));
        // Across the whole test the merge gives the only LOADED broadcast.
        assertEquals(1, count(broadcasts, CACHE + "LOADED"));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedByTheUpdater() throws Exception
    {
        String url = server.serve("/song.mp3", "audio/mpeg", TestSupport.bytes(1000));
        service.setCurrentKey("home.dat");
        startNext(AudioCacheLoader.class);
        // home.dat does not exist yet, so its load ends in an ERROR.
        waitFor(() -> count(broadcasts, CACHE + "ERROR") == 1);
        service.download(url);
        // The downloader start is captured but not run, so this download still belongs to
        // home.dat.
        Intent download = nextStarted(FileDownloader.class);

        // The switch saves home.dat and loads away.dat; the second ERROR comes from that load.
        service.setCurrentKey("away.dat");
        startNext(AudioCacheSaver.class);
        startNext(AudioCacheLoader.class);
        waitFor(() -> count(broadcasts, CACHE + "SAVED") == 1 && count(broadcasts, CACHE + "ERROR") == 2);

        // Runs the captured download only now, after away.dat has become current.
        TestSupport.start(FileDownloader.class, download);
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        // A download for a file that is no longer current is handed to an updater service.
        AudioCacheUpdater updater = startNext(AudioCacheUpdater.class).get();
        waitFor(() -> count(broadcasts, CACHE + "DOWNLOADED") == 1);

        assertEquals("audio_cache", shadowOf(updater).getLastForegroundNotification().getChannelId());
        assertFalse(service.isTracked(url));
        // Arguments as in the eviction test below: room for 10 entries and no eviction listener.
        AudioCacheMap recorded = new AudioCacheMap(10, null);

        // Reads home.dat from disk to check that the updater recorded the download there.
        try (FileInputStream in = app().openFileInput("home.dat"))
        {
            recorded.load(in);
        }

        assertTrue(recorded.isCached(url));
        assertEquals(CacheItem.State.DOWNLOADED, recorded.getState(url));
        assertTrue(new File(recorded.getFilePath(url)).exists());
    }

    @Test
    public void downloadsOfTheCacheFileSwitchedFromEndTheirNotificationOnErrorOrCancel() throws Exception
    {
        // Nothing is served at this path, so its download fails.
        String missing = server.url("/missing.mp3");
        String cancelled = server.url("/cancelled.mp3");
        service.setCurrentKey("earlier.dat");
        // Takes the loader start without running it.
        nextStarted(AudioCacheLoader.class);
        service.download(missing);
        // Only the first download's start is taken, and it is run only after the key switch below.
        Intent download = nextStarted(FileDownloader.class);
        service.download(cancelled);
        // Both downloads were requested under earlier.dat, which is no longer current.
        service.setCurrentKey("later.dat");

        TestSupport.start(FileDownloader.class, download);
        waitFor(() -> count(broadcasts, CACHE + "ERROR") == 1);
        // After the error the failed URL is no longer pending.
        assertFalse(service.isPending(missing));
        // As the downloader reports the other one cancelled
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(DOWNLOADER + "CANCELLED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI, cancelled).putExtra("com.welleVio.extra.AUDIO_CACHE_FILENAME", "earlier.dat"));
        // The foreground notification has to end once both earlier.dat downloads are over, one by
        // error and one by cancel.
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemCallsThroughTheBinderBroadcastStatusChanges() throws Exception
    {
        String url = server.serve("/song.mp3", "audio/mpeg", TestSupport.bytes(1000));
        downloadTrack(url);
        // onBind returns the generic local binder, so the cast to its service type is unchecked.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        // Baseline, so the check below counts only the broadcasts from these two calls.
        long changes = count(broadcasts, CACHE + "STATUS_CHANGE");

        bound.setSizeAndState(url, 42, CacheItem.State.ERROR);
        bound.setSaved(url, false);
        idle();

        Intent change = last(broadcasts, CACHE + "STATUS_CHANGE");
        // The two calls together add just one STATUS_CHANGE.
        assertEquals(changes + 1, count(broadcasts, CACHE + "STATUS_CHANGE"));
        assertEquals("ERROR", change.getStringExtra("com.welleVio.extra.STATUS"));
        assertEquals(url, change.getStringExtra("com.welleVio.extra.FILE"));
        assertEquals(42, bound.getItem(url).size);
        assertTrue(bound.isTracked(url));
        // An item in state ERROR stays tracked but is not cached.
        assertFalse(bound.isCached(url));
        // The partial path is the file path with ".part" added.
        assertEquals(bound.getFilePath(url) + ".part", bound.getPartialPath(url));
    }

    @Test
    public void addingPastMaxSizeEvictsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        // Room for two entries; each eviction records "key path success" in deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File[] files = new File[3];

        for (int i = 0; i < 3; i++)
        {
            files[i] = new File(app().getFilesDir(), "track" + i);
            assertTrue(files[i].createNewFile());
        }

        map.add("a", files[0].getPath());
        map.add("b", files[1].getPath());
        // Reading a makes it the most recently used, so b becomes the least recently used.
        map.getItem("a");
        map.add("c", files[2].getPath());
        // The eviction's file deletion is awaited rather than assumed to have happened when add
        // returned.
        waitFor(() -> !deleted.isEmpty());

        // Adding c as the third entry evicts only b, and its file is deleted with success true.
        assertEquals("[b " + files[1].getPath() + " true]", deleted.toString());
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertTrue(map.isTracked("a") && map.isTracked("c"));
        assertFalse(map.isTracked("b"));
    }
}
