/*
 * Runs FileDownloader and AudioCacheService against a local HttpServer and checks their results
 * from the files on disk and the local broadcasts they send. The server answers every path from
 * one handler. Paths under /slow wait on a latch, /missing gives 404, .html gives a small HTML
 * page, and anything else gets 3 MiB of audio. Broadcasts from the downloader, the cache and the
 * cache updater are all collected in heard, and heardNames turns each action into a short two-word
 * name. Intent services run synchronously through AppHost.runIntentService, and settle then
 * delivers the broadcasts they queued.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Downloads and the audio cache, against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The app's package prefix. Every action heard here begins with it, and heardNames strips it.
     */
    private static final String P = "com.mivorio.dev872461.app1007508.";
    /**
     * 3 MiB of zeros. That is more than the 2097152 bytes the first progress chunk must reach, so
     * a download sends two progress broadcasts.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];

    private final AppHost host = new AppHost();
    private List<Intent> heard;
    /**
     * Counts every request the server received, including 404s. It is polled by the cancel test
     * and must stay 0 when an existing file is kept.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds back /slow responses until counted down. tearDown counts it down so that no server
     * thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/slow")) {
                    release.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A 404 still sends the audio body. Only the status code tells the downloader the
            // request failed.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // AsyncTasks run at once on the calling thread, so their work is done before the next step
        // of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> actions = new ArrayList<>();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            // FileDownloader's class name starts with P, so its actions strip the same way as the
            // cache's action strings.
            actions.add(FileDownloader.class.getName() + ".broadcast." + action);
        }
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            actions.add(P + "AudioCache.broadcast." + action);
        }
        actions.add(P + "AudioCacheUpdater.broadcast.SAVED");
        // Listening starts in setUp, before any service runs, so each test sees every broadcast
        // from the beginning.
        heard = host.listen(actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a handler still waiting on /slow can
        // finish.
        release.countDown();
        server.stop(0);
    }

    private List<String> heardNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            // For example "…app1007508.AudioCache.broadcast.SAVED" loses P to become
            // "AudioCache.broadcast.SAVED", and then keeps the text before the first dot and after
            // the last dot: "AudioCache SAVED".
            String action = intent.getAction().substring(P.length());
            names.add(action.substring(0, action.indexOf('.')) + " " + action.substring(action.lastIndexOf('.') + 1));
        }
        // Clearing heard means each call reports only the broadcasts since the last one.
        heard.clear();
        return names;
    }

    private Intent download(String path, File to) {
        // The "request" extra is not one the downloader knows about. It is later expected back on
        // the progress broadcast, which shows that request extras are copied onto its broadcasts.
        return new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + path)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra("request", "kept")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(List.of("text/html")));
    }

    @Test
    public void downloadIntoAFolderReportsProgressAndThePath() throws Exception {
        File dir = host.app.getDir("downloads", Context.MODE_PRIVATE);
        // The target here is a folder, so the file takes its name from the URL's last path
        // segment, song.mp3.
        AppHost.runIntentService(FileDownloader.class, download("/song.mp3", dir));
        host.settle();

        File file = new File(dir, "song.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // A 3 MiB body gives exactly one DOWNLOADING, two PROGRESS and one DOWNLOADED.
        assertEquals(List.of("FileDownloader DOWNLOADING", "FileDownloader PROGRESS", "FileDownloader PROGRESS",
                "FileDownloader DOWNLOADED"), List.copyOf(heardNamesKeeping()));
        // heardNamesKeeping left all four intents in heard, so index 1 is the first PROGRESS and
        // index 3 is DOWNLOADED.
        Intent progress = heard.get(1);
        long firstChunk = progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
        assertTrue(firstChunk >= 2097152L && firstChunk < AUDIO.length);
        assertEquals(AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals("kept", progress.getStringExtra("request"));
        assertEquals(file.getAbsolutePath(), heard.get(3).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    private List<String> heardNamesKeeping() {
        // heardNames clears heard, so the intents are copied first and put back afterwards for the
        // index checks that follow.
        List<Intent> kept = new ArrayList<>(heard);
        List<String> names = heardNames();
        heard.addAll(kept);
        return names;
    }

    @Test
    public void refusedResponsesAndBadRequestsAreErrors() throws Exception {
        File dir = host.app.getDir("downloads", Context.MODE_PRIVATE);
        // Three failures: a response refused for its content type, a 404, and a request with no
        // EXTRA_TO_PATH.
        for (Intent request : new Intent[]{download("/page.html", new File(dir, "a.mp3")),
                download("/missing.mp3", new File(dir, "b.mp3")),
                new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/song.mp3")}) {
            AppHost.runIntentService(FileDownloader.class, request);
        }
        host.settle();

        // Each fetched request sends DOWNLOADING and then ERROR, while the bad request sends only
        // ERROR. That gives indices 0 and 1 for the HTML page, 2 and 3 for the 404, and 4 for the
        // invalid request, five in all.
        assertEquals("Unacceptable content type text/html", heard.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertTrue(heard.get(3).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).startsWith("HTTP 404"));
        assertEquals("Invalid parameters", heard.get(4).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(5, heard.size());
        // A refused content type leaves no partial file at the target path.
        assertFalse(new File(dir, "a.mp3").exists());
    }

    @Test
    public void existingFileIsKeptWithoutFetching() throws Exception {
        File file = new File(host.app.getFilesDir(), "have.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // With overwrite off and the file already there, the downloader reports DOWNLOADED without
        // making any request.
        AppHost.runIntentService(FileDownloader.class, download("/have.mp3", file).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        host.settle();

        assertEquals(List.of("FileDownloader DOWNLOADED"), heardNames());
        assertEquals(0, requests.get());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File file = new File(host.app.getFilesDir(), "slow.mp3");
        // The download carries timestamp 150. A cancel with 100 is expected to be ignored, and one
        // with 200 to stop it.
        Intent request = download("/slow.mp3", file).putExtra(FileDownloader.EXTRA_TIMESTAMP, 150L);
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, request).create();
        // The download runs on its own thread, as the service's worker does; the cancel comes on the main thread.
        Thread worker = new Thread(() -> controller.get().onHandleIntent(request));
        worker.start();
        // This waits up to 500 × 10 ms for the server to see the request, so the download is in
        // flight when the cancels arrive.
        for (int i = 0; i < 500 && requests.get() == 0; i++) {
            Thread.sleep(10);
        }

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3");
        controller.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L), 0, 2);
        host.settle();
        assertFalse(heardNames().contains("FileDownloader CANCELLED"));

        controller.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L), 0, 3);
        // The response is released only after the newer cancel, so the worker finishes reading
        // with the cancel already recorded.
        release.countDown();
        worker.join(10000);
        host.settle();
        List<String> names = heardNames();
        assertTrue(names.contains("FileDownloader CANCELLED"));
        assertFalse(names.contains("FileDownloader DOWNLOADED"));
        // A cancelled download leaves no file behind.
        assertFalse(file.exists());
    }

    @Test
    public void cancelWithoutExtrasIsAnsweredAndIsNoWorkForTheWorker() throws Exception {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        // A cancel with no URL is answered with CANCELLED from onStartCommand.
        downloader.onStartCommand(cancel, 0, 1);
        // The worker gets the cancel too, after the download it cancelled.
        downloader.onHandleIntent(cancel);
        host.settle();

        // Only one CANCELLED is heard, so the same cancel reaching onHandleIntent adds no
        // broadcast.
        assertEquals(List.of("FileDownloader CANCELLED"), heardNames());
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Only String and Boolean values are put on the intent; any other value sends the action with
     * no extra.
     */
    private void command(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (value instanceof String) {
            intent.putExtra(extra, (String) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean) value);
        }
        cache().onStartCommand(intent, 0, 1);
        host.settle();
    }

    @Test
    public void downloadIntoTheCacheThenReuseAndDelete() throws Exception {
        String uri = base + "/track.mp3";
        // The PendingIntent wraps an ACTION_PLAY for AudioService. The cache is expected to fire
        // it once the download finishes, and settle then runs it.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        Intent request = new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 7, play, 0));
        AudioCacheService service = cache();
        service.onStartCommand(request, 0, 1);
        // The service is in the foreground while the download is under way.
        assertFalse(shadowOf(service).isForegroundStopped());
        host.settle();

        // After settle the item is DOWNLOADED, its file exists, PLAY has run and the foreground
        // has ended.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(new File(service.getFilePath(uri)).exists());
        assertTrue(host.started.contains(AudioService.ACTION_PLAY));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(heardNames().contains("AudioCache DOWNLOADED"));

        // The same request again finds the file cached and ends without leaving the service in the
        // foreground.
        service.onStartCommand(request, 0, 2);
        host.settle();
        assertTrue(heardNames().contains("AudioCache ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        command("DELETE", P + "extra.FROM_URI", uri);
        assertTrue(heardNames().contains("AudioCache DELETED"));
        // After DELETE, either the URI is gone from the cache or its file no longer exists.
        assertFalse(service.containsFile(uri) && new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void saveAndLoadTheCacheFile() throws Exception {
        AudioCacheService service = cache();
        service.setCurrentFile("audio_cache.dat");
        // settle runs whatever setCurrentFile queued before the status is changed.
        host.settle();
        service.setStatus(base + "/a.mp3", CacheItem.Status.QUEUED);
        // With ONLY_IF_CHANGED the first save writes and broadcasts SAVED. The second finds
        // nothing changed and broadcasts nothing.
        command("SAVE_CACHE", P + "extra.ONLY_IF_CHANGED", true);
        assertTrue(heardNames().contains("AudioCache SAVED"));
        command("SAVE_CACHE", P + "extra.ONLY_IF_CHANGED", true);
        assertEquals(List.of(), heardNames());

        // Dropping the in-memory map makes LOAD_CACHE read the file written above.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        command("LOAD_CACHE", P + "extra.FILENAME", "audio_cache.dat");
        assertTrue(heardNames().contains("AudioCache LOADED"));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheService.getCacheMap("audio_cache.dat").getStatus(base + "/a.mp3"));
    }

    @Test
    public void anotherCacheFileIsMergedInAndDeleted() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFileName(base + "/old.mp3", "old.mp3");
        // This cache file has a different name from the service's current one, so it can only
        // reach the service by being merged.
        other.writeTo(host.app, "Audio567507_cache.dat");

        AudioCacheService service = cache();
        service.setCurrentFile("audio_cache.dat");
        service.queueMerge("Audio567507_cache.dat");
        host.settle();

        assertTrue(service.containsItem(base + "/old.mp3"));
        // A merged cache file is deleted once its entries are in the current cache.
        assertFalse(host.app.getFileStreamPath("Audio567507_cache.dat").exists());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = cache();
        service.setCurrentFile("audio_cache.dat");
        host.settle();
        // This imitates FileDownloader finishing a download that belongs to another cache file.
        // The updater is expected to record it in that file and not in the current one.
        Intent finished = new Intent(FileDownloader.BROADCAST_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(P + "extra.FROM_URI", base + "/elsewhere.mp3")
                .putExtra(P + "extra.TO_PATH", "/sdcard/x/elsewhere.mp3");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(finished);
        host.settle();

        assertTrue(heardNames().contains("AudioCacheUpdater SAVED"));
        AudioCacheMap recorded = AudioCacheMap.readFrom(host.app, "other_cache.dat");
        // The recorded name is the last segment of TO_PATH.
        assertEquals("elsewhere.mp3", recorded.getName(base + "/elsewhere.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(base + "/elsewhere.mp3"));
    }

    @Test
    public void cacheMapRules() throws Exception {
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // The deleter records each URI it removes a file for, together with the result of that
        // deletion.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        map.itemStatusListener = (uri, status) -> changes.add(uri + " " + status);

        map.updateStatus("a", CacheItem.Status.QUEUED);
        // makeFileName keeps the last path segment without its query and puts a prefix and "_"
        // before it, so the name ends in "_a.mp3".
        map.setFileName("a", map.makeFileName("http://h/x/a.mp3?v=1"));
        assertTrue(map.getName("a").endsWith("_a.mp3"));
        assertEquals(map.getDirectory() + "/" + map.getName("a"), map.getPath("a"));
        // A URI with no entry gets an empty path.
        assertEquals("", map.getPath("b"));
        map.setCached("a", true);
        assertTrue(map.getItem("a").keep);
        // Only updateStatus notified the listener. setFileName and setCached did not.
        assertEquals(List.of("a QUEUED"), changes);

        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getPath("a")).createNewFile());
        AudioCacheMap other = new AudioCacheMap(5, null);
        other.updateStatus("b", CacheItem.Status.READY);
        other.updateStatus("c", CacheItem.Status.ERROR);
        // "a" exists only in this map and its file exists on disk. The merge is expected to drop
        // it even though it is marked keep, deleting the file with result true, and to take in "b"
        // and "c" whatever their status.
        map.mergeFrom(other);

        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("b") && map.hasItem("c"));
        assertEquals(List.of("a true"), deleted);
    }
}
