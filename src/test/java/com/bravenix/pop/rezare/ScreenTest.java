package com.bravenix.pop.rezare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share, the options menu, the state kept across pause, stop, restart and rotation, and the ad area. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    private ActivityController<Audio569167> controller;
    private Audio569167 activity;

    @Before
    public void launch() throws Exception {
        host = new Host();
        controller = host.launch(null);
        activity = controller.get();
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheScreensName() {
        Menu menu = optionsMenu();
        MenuItem share = menu.findItem(R.id.share);
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Rezare Tones", sharedText());
        row(1).performClick();
        host.idle();
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Harbor Bells", sharedText());
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertEquals("Listening to Meadow Tone", sharedText());
    }

    @Test
    public void theOptionsMenuShowsTheModesGoesToTheTrackAndRefreshes() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        final int[] expanded = {0};
        IntentFilter filter = new IntentFilter(
                "com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ++expanded[0];
            }
        }, filter);
        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.idle();
        assertEquals(1, expanded[0]);
        assertNull(refresh.getActionView());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void pauseKeepsTheListPositionThePlayerStateAndTheTrack() {
        row(2).performClick();
        host.idle();
        controller.pause();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("Playing", preferences.getString("playerState", null));
        assertEquals(2, preferences.getInt("currentTrack", -1));
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition(),
                preferences.getInt("listIndex", -1));
    }

    @Test
    public void aRotationKeepsTheTrackAndThePlayerControls() {
        row(2).performClick();
        host.idle();
        controller.recreate();
        host.idle();
        activity = controller.get();
        assertEquals("Meadow Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(2).isActivated());
    }

    @Test
    public void stopSavesThePlaylistAndARestartReloadsAStaleOneOrExpandsAgain() throws Exception {
        File saved = activity.getFileStreamPath("Audio569167_playlist.json");
        controller.pause().stop();
        host.idle();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Night Pulse", "Old Pulse")
                .replaceAll("\"creationTime\":\\d+", "\"creationTime\":1").getBytes(StandardCharsets.UTF_8));
        controller.restart().resume();
        host.idle();
        assertEquals("Night Pulse", AppStartTest.listedTitles(activity).get(3));

        controller.pause().stop();
        host.idle();
        activity.getSharedPreferences("com.bravenix.pop.rezare.Audio569167.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        Files.write(saved.toPath(), json.replace("Night Pulse", "Old Pulse").getBytes(StandardCharsets.UTF_8));
        controller.restart().resume();
        host.idle();
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Night Pulse"));
    }

    @Test
    public void theAdAreaStaysEmptyAndTheOnlyScreenHasNoUpArrow() {
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
