package com.bravenix.pop.rezare;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private ActivityController<Audio569167> controller;
    private Audio569167 activity;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        host = new Host();
        controller = host.launch(null);
        activity = controller.get();
        service = host.service(AudioService.class);
    }

    private void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        advance(20);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Harbor Bells", service.getCurrentItem().title);
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        assertEquals("Harbor Bells", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        advance(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2100, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayGoesOnWhereItPaused() {
        tapRow(0);
        advance(1200);
        click(R.id.pause);
        int paused = service.getCurrentPosition();
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Sunrise Chime", service.getCurrentItem().title);
        assertTrue(visible(R.id.time_current));
        advance(300);
        assertEquals(paused + 300, service.getCurrentPosition(), 100);

        click(R.id.pause);
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    @Test
    public void nextAndPreviousButtonsMoveThePlayerAndStopEndsIt() {
        tapRow(3);
        click(R.id.next);
        assertEquals("Sunrise Chime", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Night Pulse", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.idle();
        assertTrue(service.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousOnlyMoveTheSelectionWhileAnotherPlaylistPlays() {
        Playlist.Builder other = new Playlist.Builder(activity);
        other.id = "other";
        service.setPlaylist(other.build());
        click(R.id.next);
        assertTrue(row(0).isActivated());
        click(R.id.prev);
        assertTrue(row(3).isActivated());
        assertTrue(service.isStopped());
        assertEquals("other", service.getPlaylist().id);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(2);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle();
        assertEquals(1500, service.getCurrentPosition(), 50);
        assertEquals("0:01", text(R.id.time_current));
    }

    private String storedMode(String key) {
        return activity.getSharedPreferences("com.bravenix.pop.rezare.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private int indicatorIcon(int id) {
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleFromTheButtonAndTheMenuIsStoredAndPlayed() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", storedMode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        int next = service.getPlaylist().shuffleOrder.get(service.getPlaylist().shuffleOrder.indexOf(0) + 1 & 3);
        click(R.id.next);
        assertEquals(next, service.getPlaylist().getCurrentIndex());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", storedMode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatCyclesFromTheButtonAndIsSetFromTheMenu() {
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", storedMode("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicatorIcon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", storedMode("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, indicatorIcon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("OFF", storedMode("REPEAT_MODE"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", storedMode("REPEAT_MODE"));
    }

    @Test
    public void theServiceHonoursTheRepeatModeAtATracksEnd() {
        tapRow(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        advance(3100);
        assertTrue(service.isPlaying());
        assertEquals("Harbor Bells", service.getCurrentItem().title);

        tapRow(3);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        advance(3100);
        assertTrue(service.isPlaying());
        assertEquals("Sunrise Chime", service.getCurrentItem().title);

        tapRow(3);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        advance(3100);
        assertTrue(service.isStopped());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceConnected() throws Exception {
        controller.pause().stop().destroy();
        Intent extras = new Intent().putExtra("AutoPlayTrack", 2);
        host.launch(extras);
        assertTrue(service.isPlaying());
        assertEquals("Meadow Tone", service.getCurrentItem().title);
    }

    @Test
    public void theNotificationOpensTheScreen() {
        tapRow(0);
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio569167.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItFirst() {
        service.setPlaylist(null);
        Intent load = Audio569167_PlaylistManager.createLoadIntent(activity, "Audio569167_playlist.json");
        Intent play = new Intent("com.bravenix.pop.rezare.audio.action.PLAY", null, activity, AudioService.class)
                .putExtra("com.bravenix.pop.rezare.extra.TRACK_INDEX", 2)
                .putExtra("com.bravenix.pop.rezare.extra.PLAYLIST_ID", "Audio569167/playlist_1009210_849637_569167")
                .putExtra("com.bravenix.pop.rezare.extra.PLAYLIST_LOAD_INTENT",
                        android.app.PendingIntent.getService(activity, 1, load, 0));
        activity.startService(play);
        host.idle();
        assertTrue(service.isPlaying());
        assertEquals("Meadow Tone", service.getCurrentItem().title);
    }
}
