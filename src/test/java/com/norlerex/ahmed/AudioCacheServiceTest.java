/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, checking its downloads,
 * deletes, cache saves and loads, and the broadcasts each one sends. setUp starts the server on a
 * free port and records every local broadcast of the service's actions in broadcasts; each test
 * then calls the service's methods or onStartCommand by hand. Robolectric only records the
 * services a component starts, so runNextStartedService runs each queued worker itself.
 * awaitBroadcast polls for results that a FileDeleter delivers after its background delete.
 * tearDown destroys the service and stops the server.
 */
package com.norlerex.ahmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body served for every path not ending in .html; the download test compares the cached
     * file byte for byte with it.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes(StandardCharsets.UTF_8);

    /**
     * Every broadcast the receiver from setUp got, in order of arrival; lastBroadcast searches it,
     * and a test that loops over cases clears it between them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;
    private Application application;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into baseUrl, so the test
        // does not clash with other listeners.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path ending in .html gets an HTML page typed text/html, and any other path gets
            // AUDIO typed audio/mpeg, so a test can see how the service treats an answer that is a
            // web page rather than audio.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A path beginning with /missing answers 404 while still sending a body, so the
            // failure comes from the status code, not from an empty response.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        application = RuntimeEnvironment.getApplication();
        // create() runs only the service's onCreate; nothing starts it, so each test calls
        // onStartCommand or the public methods itself.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these actions; a broadcast of any other name never reaches
        // broadcasts.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction("org.example.audio.AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if the filter lists each category the intent carries,
        // and the service's broadcasts add CATEGORY_DEFAULT, so without this line none would be
        // recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /** Does the host's part: runs the service that was started next with the intent that started it. */
    private Intent runNextStartedService() throws Exception {
        // Takes the oldest start intent not yet taken, so successive calls walk through the
        // started services in order.
        Intent intent = shadowOf(application).getNextStartedService();
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // The class comes from the intent's component, so the same helper runs whichever
        // IntentService worker was started.
        IntentService started = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
        // onHandleIntent is protected; reflection on IntentService's declaration reaches it in any
        // subclass and runs the work on the test thread instead of a worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(started, intent);
        // Idling the main looper hands on the local broadcasts the worker sent, so they are in
        // broadcasts when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** The broadcast of that name, once the main looper has handed it on (a FileDeleter works off it). */
    private Intent awaitBroadcast(String name) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds in all, before the test fails.
        for (int i = 0; i < 500; i++) {
            // The FileDeleter's onPostExecute is posted to the main looper after its background
            // delete, so each round idles it to let the result through.
            shadowOf(Looper.getMainLooper()).idle();
            Intent found = lastBroadcast(name);
            if (found != null) {
                return found;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    private Intent lastBroadcast(String name) {
        // found is overwritten on each match, so the latest broadcast of that name wins when there
        // are several.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("org.example.audio.AudioCache.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private static Intent action(String name) {
        return new Intent("org.example.audio.AudioCache.action." + name);
    }

    @Test
    public void downloadActionFetchesIntoTheCacheAndAutoplays() throws Exception {
        String uri = baseUrl + "song.mp3";
        // The intent the service should start once the download is done; it is wrapped in a
        // PendingIntent and passed as AUTOPLAY_INTENT.
        Intent play = new Intent(application, PlaylistManager.class).setAction("play");
        service.onStartCommand(action("DOWNLOAD")
                .putExtra("org.example.audio.extra.FROM_URI", uri)
                .putExtra("org.example.audio.extra.AUTOPLAY", true)
                .putExtra("org.example.audio.extra.AUTOPLAY_INTENT",
                        PendingIntent.getService(application, 0, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Runs the download worker the DOWNLOAD action queued.
        runNextStartedService();

        Intent downloaded = lastBroadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra("org.example.audio.extra.FROM_URI"));
        String path = downloaded.getStringExtra("org.example.audio.extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // Autoplay sent the PendingIntent, so the play intent is the next service the application
        // recorded as started.
        assertEquals("play", shadowOf(application).getNextStartedService().getAction());

        // A second download of the same URI must answer ALREADY_IN_CACHE with the same path, start
        // no worker and leave the foreground.
        service.onStartCommand(action("DOWNLOAD").putExtra("org.example.audio.extra.FROM_URI", uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra("org.example.audio.extra.TO_PATH"));
        assertNull(shadowOf(application).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void httpFailureOrHtmlAnswerEndsInError() throws Exception {
        // Two failures: a 404, and a 200 whose body is HTML; each must leave status ERROR, no
        // DOWNLOADED broadcast and no file at the item's path.
        for (String uri : new String[]{baseUrl + "missing.mp3", baseUrl + "page.html"}) {
            broadcasts.clear();
            service.download(uri);
            runNextStartedService();

            // A download error carries a non-empty FILE extra, unlike the failed load below, whose
            // FILE is empty.
            assertTrue(lastBroadcast("ERROR").getStringExtra("org.example.audio.extra.FILE").length() > 0);
            assertNull(lastBroadcast("DOWNLOADED"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersForItsCache() throws Exception {
        // onBind hands back a LocalBinder, whose type argument is erased at run time, hence the
        // unchecked cast.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(application, AudioCacheService.class))).getService();
        String uri = baseUrl + "bound.mp3";
        assertTrue(bound.download(uri));
        runNextStartedService();

        assertTrue(bound.hasItem(uri));
        assertTrue(bound.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(uri).status);
        // The item's path is the file name joined to the cache directory, as createPath builds it.
        assertEquals(new File(bound.getCacheDirectory(), bound.getFileName(uri)).getPath(), bound.getPath(uri));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra("org.example.audio.extra.STATUS"));
            }
        }
        // Exactly these three STATUS_CHANGE broadcasts, in this order, for one successful
        // download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
    }

    @Test
    public void deleteRemovesTheFileOrSaysItCannot() throws Exception {
        // A real file, so the delete has something to remove.
        File file = File.createTempFile("cached", ".mp3");
        // The path is set on the service's map directly, so the item points at the temp file
        // instead of a download path.
        service.cacheMap.setPath("http://example.org/a.mp3", file.getPath());
        service.setDownloaded("http://example.org/a.mp3", true);
        service.onStartCommand(action("DELETE").putExtra("org.example.audio.extra.FROM_URI", "http://example.org/a.mp3"), 0, 1);

        assertEquals(file.getPath(), awaitBroadcast("DELETED").getStringExtra("org.example.audio.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://example.org/a.mp3"));

        // File.delete fails on a directory that still holds a file, which drives the delete down
        // its error path.
        File directory = Files.createTempDirectory("not-empty").toFile();
        new File(directory, "inside").createNewFile();
        service.cacheMap.setPath("http://example.org/b.mp3", directory.getPath());
        service.setDownloaded("http://example.org/b.mp3", true);
        // delete still returns true: the work is handed to a FileDeleter, and the failure arrives
        // later as an ERROR broadcast.
        assertTrue(service.delete("http://example.org/b.mp3"));
        assertEquals(service.getString(R.string.unable_to_delete_file, directory.getPath()),
                awaitBroadcast("ERROR").getStringExtra("org.example.audio.extra.ERROR_MESSAGE"));
        // A failed delete leaves the item marked as cached.
        assertTrue(service.isCached("http://example.org/b.mp3"));
    }

    @Test
    public void saveCacheWritesTheIndexToItsFile() throws Exception {
        // The path need not exist: save writes only each key, path and downloaded flag.
        service.cacheMap.setPath("http://example.org/saved.mp3", "/cache/saved.mp3");
        service.setDownloaded("http://example.org/saved.mp3", true);
        service.onStartCommand(action("SAVE_CACHE").putExtra("org.example.audio.extra.FILENAME", "saved.cache"), 0, 1);
        runNextStartedService();

        assertEquals("saved.cache", lastBroadcast("SAVED").getStringExtra("org.example.audio.extra.FILENAME"));
        // Reads the file back with the same format save used, so path and flag are checked as
        // stored.
        AudioCacheMap written = AudioCacheMap.load(application, "saved.cache");
        assertTrue(written.isCached("http://example.org/saved.mp3"));
        assertEquals("/cache/saved.mp3", written.getPath("http://example.org/saved.mp3"));
    }

    @Test
    public void selectedCacheIsLoadedFromItsFileAndAMissingOneIsAnError() throws Exception {
        // A map saved straight through AudioCacheMap.save, so the loader reads a file in its own
        // format; size 10 holds this one item.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setPath("http://example.org/stored.mp3", "/cache/stored.mp3");
        stored.setDownloaded("http://example.org/stored.mp3", true);
        stored.save(application, "stored.cache");

        // Selecting a cache queues its loader, run on the next line.
        service.selectCache("stored.cache", false);
        runNextStartedService();
        assertEquals("stored.cache", lastBroadcast("LOADED").getStringExtra("org.example.audio.extra.FILENAME"));
        assertTrue(service.isCached("http://example.org/stored.mp3"));
        assertEquals("/cache/stored.mp3", service.getPath("http://example.org/stored.mp3"));

        // absent.cache was never written, so load throws FileNotFoundException and no map may be
        // registered under that name.
        service.onStartCommand(action("LOAD_CACHE").putExtra("org.example.audio.extra.FILENAME", "absent.cache"), 0, 2);
        runNextStartedService();
        assertEquals("", lastBroadcast("ERROR").getStringExtra("org.example.audio.extra.FILE"));
        assertNull(AudioCacheService.getCacheMap("absent.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = baseUrl + "other.mp3";
        // The download begins while first.cache is current and ends after second.cache is
        // selected.
        service.selectCache("first.cache", false);
        shadowOf(application).getNextStartedService(); // the loader of first.cache, which has no file yet
        service.download(uri);
        service.selectCache("second.cache", false);
        runNextStartedService(); // the download, which ends after second.cache became the current one
        assertNull(lastBroadcast("DOWNLOADED"));
        shadowOf(application).getNextStartedService(); // the loader of second.cache
        // The updater records the download in first.cache's file, and the DOWNLOADED broadcast
        // comes only after it has run.
        Intent update = runNextStartedService();
        assertEquals("org.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertEquals(uri, lastBroadcast("DOWNLOADED").getStringExtra("org.example.audio.extra.FROM_URI"));
        assertTrue(AudioCacheMap.load(application, "first.cache").isCached(uri));
        // The current map, second.cache's, gets no entry for the URI.
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void cacheKeepsItsSizeByDeletingTheOldestFile() throws Exception {
        // oldest goes in first, so in the map's insertion order it is the eldest entry.
        File oldest = File.createTempFile("oldest", ".mp3");
        service.cacheMap.setPath("http://example.org/oldest.mp3", oldest.getPath());
        service.setDownloaded("http://example.org/oldest.mp3", true);
        // getDefaultCacheSize new keys after oldest put the count one past that size, so
        // removeEldestEntry drops oldest and hands its file to a FileDeleter.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setDownloaded("http://example.org/" + i + ".mp3", false);
        }

        assertEquals("http://example.org/oldest.mp3", awaitBroadcast("DELETED").getStringExtra("org.example.audio.extra.FROM_URI"));
        assertFalse(oldest.exists());
        assertFalse(service.hasItem("http://example.org/oldest.mp3"));
        // Only one entry goes: 0.mp3, the next oldest, stays.
        assertTrue(service.hasItem("http://example.org/0.mp3"));
    }
}
