package com.bravenix.pop.rezare;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The list's context actions 11 to 19 on a playlist whose items are URLs. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {

    private Host host;
    private LocalServer server;
    private ActivityController<Audio569167> controller;
    private Audio569167 activity;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void launch() throws Exception {
        host = new Host();
        server = DownloadCacheTest.audioServer();
        String[] urls = {server.url("/song.mp3"), server.url("/slow.mp3")};
        JSONObject playlist = new JSONObject().put("id", "Audio569167/playlist_1009210_849637_569167")
                .put("creationTime", System.currentTimeMillis())
                .put("files", new JSONArray().put(urls[0]).put(urls[1]))
                .put("titles", new JSONArray().put("Song").put("Slow song"))
                .put("descriptions", new JSONArray().put("").put(""))
                .put("trackTypes", new JSONArray().put("url").put("url"));
        try (OutputStream out = host.app.openFileOutput("Audio569167_playlist.json", Context.MODE_PRIVATE)) {
            out.write(playlist.toString().getBytes("UTF-8"));
        }
        for (String url : urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        controller = host.launch(null);
        activity = controller.get();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.close();
    }

    private void select(int action, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(action);
        assertTrue(activity.onContextItemSelected(item));
        host.idle();
    }

    @Test
    public void downloadDeleteDownloadAndPlayPausePlayStopAndRewind() {
        String url = server.url("/song.mp3");
        select(12, 0);
        assertTrue(cache.isCached(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());
        select(19, 0);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));

        select(11, 0);
        assertTrue(cache.isCached(url));
        assertTrue(player.isPlaying());
        assertEquals("Song", player.getCurrentItem().title);
        select(16, 0);
        assertTrue(player.isPaused());
        select(14, 0);
        assertTrue(player.isPlaying());
        select(17, 0);
        assertTrue(player.isStopped());

        cache.setItemProgress(url, 5000);
        select(18, 0);
        assertEquals(0, cache.getCacheItem(url).progress);
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = server.url("/slow.mp3");
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(12);
        activity.onContextItemSelected(item);
        host.idleUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
        select(13, 1);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
    }

    @Test
    public void onAStartTheCacheTaskUncachesAFileThatIsGone() {
        String url = server.url("/song.mp3");
        select(12, 0);
        assertTrue(new File(cache.getItemPath(url)).delete());
        controller.pause().stop().restart().resume();
        host.idle();
        assertFalse(cache.isCached(url));
    }
}
