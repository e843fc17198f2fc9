/*
 * These Robolectric tests drive AudioCacheService through its binder and onStartCommand against a
 * local HTTP server from Host that serves fixed files. Every AudioCache broadcast, plus the
 * loader's LOADED, is collected into one list in arrival order. Tests wait on that list with
 * awaitBroadcast, or on service state with host.await. The gate latch holds back the rest of
 * /slow.mp3, so a download can be watched or cancelled mid-way.
 */
package com.welradex.eminem_song3.eminem;

import static com.welradex.eminem_song3.eminem.CacheItem.CacheItemStatus.CANCELLED;
import static com.welradex.eminem_song3.eminem.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.welradex.eminem_song3.eminem.CacheItem.CacheItemStatus.DOWNLOADING;
import static com.welradex.eminem_song3.eminem.CacheItem.CacheItemStatus.ERROR;
import static com.welradex.eminem_song3.eminem.CacheItem.CacheItemStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are the action and broadcast prefixes of the service. EXTRA is the same extra prefix
     * that FileDownloader uses.
     */
    private static final String ACTION = "com.welradex.eminem_song3.eminem.AudioCache.action.";
    private static final String BROADCAST = "com.welradex.eminem_song3.eminem.AudioCache.broadcast.";
    private static final String EXTRA = "com.welradex.eminem_song3.eminem.extra.";
    /**
     * Several paths serve these 3000 zero bytes.
     */
    private static final byte[] SONG = new byte[3000];
    /**
     * The loader's own broadcast lacks the BROADCAST prefix, so count() never matches it and the
     * merging test counts it separately.
     */
    private static final String LOADER_LOADED = "com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.LOADED";

    private final Host host = new Host();
    /**
     * The receiver registered in setUp appends here in arrival order, and the refused-download
     * test reads the newest entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private AudioCacheService service;
    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The binder hands over the service object itself, so tests call its methods directly as
        // well as through onStartCommand.
        service = ((ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class).create().get().onBind(null)).getService();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction(LOADER_LOADED);
        // The service's broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only
        // when the filter holds all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // /page.mp3 is refused for its text/html type and /missing.mp3 for its 404. /slow.mp3
        // sends 1000 bytes, waits on gate, then sends 1000 more.
        server = Host.serve(Map.of("/song.mp3", Host.file("audio/mpeg", 200, SONG), "/other.mp3", Host.file("audio/mpeg", 200, SONG),
                "/page.mp3", Host.file("text/html", 200, SONG), "/missing.mp3", Host.file("audio/mpeg", 404, SONG),
                "/slow.mp3", Host.gated(new byte[1000], gate, new byte[1000])));
    }

    @After
    public void tearDown() {
        // Opening the gate lets a download still held by it finish, so the server can stop.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return Host.url(server, path);
    }

    private int count(String name, String file) {
        int count = 0;
        for (Intent intent : broadcasts) {
            // A null file matches every broadcast. Otherwise the value may be a cache file name or
            // a URL, matched against FILENAME, FROM_URI or FILE.
            boolean about = (file == null) || file.equals(intent.getStringExtra(EXTRA + "FILENAME"))
                    || file.equals(intent.getStringExtra(EXTRA + "FROM_URI")) || file.equals(intent.getStringExtra(EXTRA + "FILE"));
            if (intent.getAction().equals(BROADCAST + name) && about) count++;
        }
        return count;
    }

    private void awaitBroadcast(String name, String file, int count) {
        // The check is "at least", so later broadcasts of the same kind don't break a wait.
        host.await(() -> count(name, file) >= count);
    }

    private String download(String path) {
        String url = url(path);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        awaitBroadcast("DOWNLOADED", url, 1);
        return url;
    }

    @Test
    public void downloadShowsProgressStoresTheFileAndSendsTheAutoplayIntent() throws Exception {
        String url = url("/slow.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        // This waits until the first 1000 bytes show as progress while the gate still holds the
        // rest.
        host.await(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return (progress != null) && (progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        });
        assertEquals(1, count("DOWNLOADING", url));
        // The maximum is the content length of both halves, 1000 + 1000.
        assertEquals(2000, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        gate.countDown();
        awaitBroadcast("DOWNLOADED", url, 1);
        assertArrayEquals(new byte[2000], Files.readAllBytes(new File(service.getLocalPath(url)).toPath()));
        assertTrue(service.isDownloaded(url));
        assertEquals(DOWNLOADED, service.getItem(url).status);
        // The autoplay PendingIntent was sent: its "PLAY" broadcast is the first one the
        // application recorded.
        assertEquals("PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfACachedFileIsNotRepeated() {
        String url = download("/song.mp3");
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // The second DOWNLOAD of a cached URL starts no service, and only ALREADY_IN_CACHE
        // follows.
        assertNull(shadowOf(host.application).peekNextStartedService());
        awaitBroadcast("ALREADY_IN_CACHE", url, 1);
        assertEquals(1, count("DOWNLOADED", url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsReportTheirKeyAndMessage() throws Exception {
        // Each pair is a path and the text its error message must contain: the refused type, or
        // the status code.
        for (String[] refused : new String[][] {{"/page.mp3", "text/html"}, {"/missing.mp3", "404"}}) {
            String url = url(refused[0]);
            service.startDownload(url);
            awaitBroadcast("ERROR", url, 1);
            // The newest entry is taken to be the ERROR just awaited.
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(refused[1]));
            assertEquals(ERROR, service.getItem(url).status);
        }
        // The socket listens on a free loopback port with a backlog of 1 and never accepts, so the
        // download meets a socket that is never served.
        try (ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            service.startDownload("http://127.0.0.1:" + refusing.getLocalPort() + "/gone.mp3");
            host.runServices();
            assertTrue(Host.closedAfterRefusing(refusing));
        }
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() {
        String running = url("/slow.mp3");
        String queued = url("/song.mp3");
        service.startDownload(running);
        service.startDownload(queued);
        // Waiting for DOWNLOADING means the first cancel hits a copy in progress while the second
        // request is still queued.
        host.await(() -> service.getItem(running).status == DOWNLOADING);
        service.cancelDownload(running);
        service.cancelDownload(queued);
        host.runServices();
        // The gate opens only after both cancels are recorded, so the slow download resumes
        // already cancelled.
        gate.countDown();
        host.await(() -> (service.getItem(running).status == CANCELLED) && (service.getItem(queued).status == CANCELLED));
        assertFalse(new File(service.getLocalPath(running)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String url = download("/song.mp3");
        File file = new File(service.getLocalPath(url));
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        awaitBroadcast("DELETED", url, 1);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(READY, service.getItem(url).status);
    }

    @Test
    public void cacheIsSavedAndLoadedBackAndAMissingCacheIsAnError() throws Exception {
        service.setCurrentFile("saved.cache");
        // No saved.cache exists yet, so switching to it reports ERROR.
        awaitBroadcast("ERROR", null, 1);
        String url = download("/song.mp3");
        awaitBroadcast("SAVED", "saved.cache", 1);
        // Nothing has changed since the save.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // A save with ONLY_IF_CHANGED and nothing changed starts no service.
        assertNull(shadowOf(host.application).peekNextStartedService());
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 3);
        awaitBroadcast("SAVED", "saved.cache", 2);
        // The status change below falls in a later millisecond than the save before it.
        Thread.sleep(2);
        service.setStatus(url, READY);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
        awaitBroadcast("SAVED", "saved.cache", 3);
        assertTrue(host.application.getFileStreamPath("saved.cache").exists());

        AudioCacheMap before = AudioCacheService.getCache("saved.cache");
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 5);
        awaitBroadcast("LOADED", "saved.cache", 1);
        // Loading replaces the registered map with a new object.
        assertTrue(AudioCacheService.getCache("saved.cache") != before);
        assertTrue(service.isDownloaded(url));
        assertEquals(service.getCacheDirectory(), new File(service.getLocalPath(url)).getParent());
    }

    @Test
    public void switchingSavesTheCacheBeforeAndMergingTakesAnotherCacheInOnce() {
        service.setCurrentFile("first.cache");
        String url = download("/song.mp3");
        awaitBroadcast("SAVED", "first.cache", 1);
        // The value is set after the first save, so the second SAVED of first.cache comes from the
        // switch.
        service.setItemValue(url, 7);
        service.setCurrentFile("second.cache");
        awaitBroadcast("SAVED", "first.cache", 2);
        // second.cache doesn't exist, which gives the second ERROR.
        awaitBroadcast("ERROR", null, 2);
        assertFalse(service.containsItem(url));
        // A cache that is not the current one is loaded each time it is asked for.
        for (int load = 1; load <= 2; load++) {
            // Each LOAD_CACHE of first.cache must yield one more loader LOADED, up to two.
            service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.cache"), 0, 2 + load);
            int loads = load;
            host.await(() -> broadcasts.stream().filter(intent -> intent.getAction().equals(LOADER_LOADED)).count() >= loads);
        }

        service.mergeCache("first.cache");
        awaitBroadcast("LOADED", "first.cache", 1);
        assertTrue(service.isDownloaded(url));
        // The merged item keeps the value set before the switch.
        assertEquals(7, service.getItem(url).value);
        // After the merge, first.cache is removed.
        host.await(() -> !host.application.getFileStreamPath("first.cache").exists());
        service.mergeCache("first.cache");
        // A second merge of the removed file starts no service.
        assertNull(shadowOf(host.application).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsWrittenToThatCache() throws Exception {
        service.setCurrentFile("a.cache");
        String url = url("/song.mp3");
        service.startDownload(url);
        // The switch comes before the download ends, yet the result is written to a.cache, the
        // cache that was current at the start.
        service.setCurrentFile("b.cache");
        awaitBroadcast("DOWNLOADED", url, 1);
        assertFalse(service.containsItem(url));
        assertTrue(AudioCacheLoader.read(host.application, "a.cache").isDownloaded(url));
    }

    @Test
    public void filesPastTheCacheSizeAreDeletedOldestFirst() {
        // A size of 1 means the second download pushes out the first.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(1, null));
        service.setCurrentFile("small.cache");
        String first = download("/song.mp3");
        File firstFile = new File(service.getLocalPath(first));
        String second = download("/other.mp3");
        // The eviction is reported with the first URL.
        assertEquals(1, count("DELETED", first));
        assertFalse(firstFile.exists());
        assertFalse(service.isDownloaded(first));
        assertTrue(service.isDownloaded(second));
    }
}
