/*
 * Tests the download cache end to end under Robolectric, with AudioCacheService, FileDownloader
 * and AudioCacheLoader run through Host against a LocalServer. Every broadcast they send is
 * recorded by the last segment of its action. The tests cover a fresh and a repeated download, no
 * network, refused and failing responses, and cancels judged by timestamp. They also cover
 * deletion, saving and loading the cache file, merging another cache file, downloads marked in
 * another cache file, and a target that must not be overwritten.
 */
package com.bravenix.pop.rezare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * Filled with 7s by audioServer, so a downloaded file can be compared byte for byte.
     */
    static final byte[] AUDIO = new byte[5000];
    private static final String EXTRA = "com.bravenix.pop.rezare.extra.";

    private Host host;
    private LocalServer server;
    private AudioCacheService cache;
    private final List<String> received = new ArrayList<>();

    static LocalServer audioServer() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Serves four paths: the audio, the same audio with the flag that the cancel test pairs
        // with heldRequest and release, an HTML page under an .mp3 name, and a 404.
        return new LocalServer().serve("/song.mp3", 200, "audio/mpeg", AUDIO, false)
                .serve("/slow.mp3", 200, "audio/mpeg", AUDIO, true)
                .serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), false)
                .serve("/missing.mp3", 404, "text/plain", "gone".getBytes(), false);
    }

    @Before
    public void start() throws Exception {
        host = new Host();
        server = audioServer();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED"}) {
            filter.addAction("com.bravenix.pop.rezare.AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        // An intent's categories must all be in the filter, so adding this one lets broadcasts
        // sent with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // An action ending in "AudioCache.broadcast.DOWNLOADED" is stored as "DOWNLOADED".
                received.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void stop() {
        // Each test builds its own server in start, so each one closes it here.
        server.close();
    }

    private Intent request(String action) {
        return new Intent("com.bravenix.pop.rezare.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Idling after the start lets the service finish, and its broadcasts reach received before a
     * test asserts.
     */
    private void send(Intent intent) {
        host.app.startService(intent);
        host.idle();
    }

    @Test
    public void aDownloadIsFetchedIntoTheCacheAndASecondIsAlreadyThere() throws Exception {
        String url = server.url("/song.mp3");
        send(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // The cache relays the downloader's DOWNLOADING, so the downloader's PROGRESS may come first.
        assertEquals(new HashSet<>(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")), new HashSet<>(received));
        assertEquals("DOWNLOADED", received.get(2));
        // The cache asks the server for audio only.
        assertEquals("audio/*", server.acceptHeaders.get("/song.mp3"));
        File file = new File(cache.getItemPath(url));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        // The service leaves the foreground once the download is done, and again after the cached
        // hit below.
        assertTrue(shadowOf(cache).isForegroundStopped());

        received.clear();
        send(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // A second request for a cached URL reports only ALREADY_IN_CACHE.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), received);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void withoutAConnectionNothingIsDownloaded() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download refuses at once with false, leaves the status NONE and
        // never posts a foreground notification.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/song.mp3"), false, false, null));
        host.idle();
        assertEquals(CacheItem.Status.NONE, cache.getCacheItem(server.url("/song.mp3")).status);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aRefusedContentTypeAndAFailingServerAreErrors() {
        // The HTML page fails on its content type and the 404 fails on its status, yet both first
        // report DOWNLOADING.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            received.clear();
            send(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url(path)));
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), received);
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(server.url(path)).status);
            assertFalse(cache.isCached(server.url(path)));
        }
    }

    @Test
    public void aCancelStopsTheDownloadOfItsUrlUnlessItIsOlderAndLeavesNoFile() throws Exception {
        String url = server.url("/slow.mp3");
        // The service is started without idling, so the test can wait just until the server holds
        // the request while the download is still running.
        host.app.startService(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        host.idleUntil(() -> received.contains("DOWNLOADING") && server.heldRequest.getCount() == 0);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url);
        // Timestamp 1 predates the download's start, so this cancel is ignored and the status
        // stays DOWNLOADING.
        host.app.startService(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 1L));
        // Waits until the cancel intent has been handed to its service.
        host.idleUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(url).status);

        // A current timestamp is newer than the download, so this cancel takes effect.
        host.app.startService(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        host.idleUntil(() -> received.contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(cache.isCached(url));
        // The downloader's thread ends once its read returns: then no part of the file is left.
        server.release.countDown();
        // IntentService runs its work on a thread named after the service; that thread is found
        // here so the test can wait up to 5 s for it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[FileDownloader]")) {
                thread.join(5000);
            }
        }
        assertFalse(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void aCancelIsNoDownloadRequestAndOneWithoutExtrasIsStillACancel() {
        String url = server.url("/song.mp3");
        send(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        received.clear();
        // Once the download has finished, an old cancel changes nothing and sends nothing.
        send(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TIMESTAMP", 1L));
        assertEquals(Arrays.asList(), received);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);

        // Carrying no URL or timestamp, this cancel still ends in a CANCELLED broadcast.
        send(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
        assertEquals(Arrays.asList("CANCELLED"), received);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = server.url("/song.mp3");
        send(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        File file = new File(cache.getItemPath(url));
        send(request("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertTrue(received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void theCacheIsSavedOnlyIfChangedAndLoadsBack() {
        String url = server.url("/song.mp3");
        // Makes saved.dat the cache's current file; idling lets the switch finish before the
        // download starts.
        cache.setCurrentFile("saved.dat", false);
        host.idle();
        send(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        received.clear();
        // Right after the download nothing counts as changed, so an only-if-changed save sends no
        // broadcast.
        send(request("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(Arrays.asList(), received);

        // Setting a status is a change, so the next save goes through.
        cache.setItemStatus(url, CacheItem.Status.READY);
        send(request("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(Arrays.asList("SAVED"), received);

        // Dropping the registered map and replacing cacheMap with an empty one forces LOAD_CACHE
        // to read saved.dat. READY coming back shows that the status was written to the file.
        AudioCacheService.registerCacheMap("saved.dat", null);
        cache.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        send(request("LOAD_CACHE"));
        assertTrue(received.contains("LOADED"));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
    }

    @Test
    public void aCacheFileLoadedWithMergeAndDeleteIsFoldedIntoTheCurrentOne() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilename("http://example.invalid/a.mp3", "a.mp3");
        other.setDownloaded("http://example.invalid/a.mp3", true);
        // other.dat is written to the app's files directory before the loader is asked to fold it
        // in.
        other.save(host.app, "other.dat");
        cache.setCurrentFile("current.dat", false);
        host.idle();
        send(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(received.contains("LOADED"));
        assertTrue(cache.isCached("http://example.invalid/a.mp3"));
        // Merging deletes other.dat, and the service then reports it as not found.
        assertFalse(host.app.getFileStreamPath("other.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "other.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
        String url = server.url("/song.mp3");
        cache.setCurrentFile("current.dat", false);
        host.idle();
        // The downloader is started directly, naming other.dat as the cache file to update instead
        // of the current one.
        send(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", cache.getCacheDirectory())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
        assertTrue(received.contains("DOWNLOADED"));
        // The mark lands in other.dat on disk, not in the service's current map.
        assertTrue(AudioCacheMap.load(host.app, "other.dat").isCached(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void anExistingFileIsKeptWhenOverwriteIsOff() throws Exception {
        File existing = new File(host.app.getFilesDir(), "kept.mp3");
        Files.write(existing.toPath(), new byte[] {1, 2, 3});
        // With overwrite off, an existing target is left as it was.
        send(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url("/song.mp3"))
                .putExtra(EXTRA + "TO_PATH", existing.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(existing.toPath()));
        // No request reached the server, so the existing file is detected before any connection is
        // made.
        assertTrue(server.acceptHeaders.isEmpty());
    }
}
