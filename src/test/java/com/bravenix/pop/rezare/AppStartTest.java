/*
 * Robolectric tests of the launch activity Audio569167, run through Host. They check its title and
 * four-track list, and the playlist file it writes when destroyed and reads back on the next
 * start. They also cover the rebuild of a file that is too old or unreadable, the Glide module
 * declared in the manifest, and the list letting go of its adapter on destroy.
 */
package com.bravenix.pop.rezare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Reads the titles the list's adapter currently holds, in order; a list with no adapter gives
     * an empty list.
     */
    static List<String> listedTitles(Audio569167 activity) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); ++i) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void opensWithTheTracksAndLoadsTheSavedPlaylistOnTheNextStart() throws Exception {
        Host host = new Host();
        ActivityController<Audio569167> first = host.launch(null);
        assertEquals("Rezare Tones", first.get().getTitle().toString());
        assertEquals(Arrays.asList("Sunrise Chime", "Harbor Bells", "Meadow Tone", "Night Pulse"),
                listedTitles(first.get()));
        // Destroying the activity and idling gives the playlist time to be written to the file
        // before the test reads it.
        first.pause().stop().destroy();
        host.idle();

        File saved = host.app.getFileStreamPath("Audio569167_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renaming one title in the saved file shows whether the next start reads the file rather
        // than rebuilding from the arrays.
        Files.write(saved.toPath(), json.replace("Night Pulse", "Night Pulse (saved)").getBytes(StandardCharsets.UTF_8));
        Audio569167 second = host.<Audio569167>launch(null).get();
        assertEquals("Night Pulse (saved)", listedTitles(second).get(3));
    }

    @Test
    public void aPlaylistFileOlderThanADayIsExpandedAgain() throws Exception {
        Host host = new Host();
        host.<Audio569167>launch(null).pause().stop().destroy();
        host.idle();
        File saved = host.app.getFileStreamPath("Audio569167_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // 90000000 ms is 25 hours, past the 86400000 ms of a day, so the rewritten creationTime
        // makes the file stale.
        Files.write(saved.toPath(), json.replace("Night Pulse", "Old Pulse")
                .replaceAll("\"creationTime\":\\d+", "\"creationTime\":" + (System.currentTimeMillis() - 90000000L))
                .getBytes(StandardCharsets.UTF_8));

        Audio569167 activity = host.<Audio569167>launch(null).get();
        // The fourth title comes back from the arrays, and the file is rewritten without the stale
        // title.
        assertEquals("Night Pulse", listedTitles(activity).get(3));
        json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("Night Pulse") && !json.contains("Old Pulse"));
    }

    @Test
    public void glideFindsTheAppsModuleInTheManifest() throws Exception {
        // The parser reads the app's manifest metadata, which must name exactly one module,
        // GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(new Host().app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void aPlaylistFileThatCantBeReadIsBuiltAgainFromTheArrays() throws Exception {
        Host host = new Host();
        // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file with text that can't be
        // parsed.
        try (java.io.OutputStream out = host.app.openFileOutput("Audio569167_playlist.json", 0)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        final List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before launch, so the broadcast from the failed load is
        // caught.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.bravenix.pop.rezare.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        Audio569167 activity = host.<Audio569167>launch(null).get();
        // Exactly one status arrives. Afterwards all four tracks are listed and the rebuilt
        // playlist is marked saved.
        assertEquals(Arrays.asList("ERROR_LOADING"), statuses);
        assertEquals(4, listedTitles(activity).size());
        assertEquals(PlaylistStatus.SAVED, Audio569167_PlaylistManager.readStatus(activity));
    }

    @Test
    public void theListDropsItsAdapterWhenDetached() throws Exception {
        ActivityController<Audio569167> controller = new Host().launch(null);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        controller.pause().stop().destroy();
        // Destroying the activity detaches the list, which is then expected to have cleared its
        // adapter.
        assertNull(list.getAdapter());
    }
}
