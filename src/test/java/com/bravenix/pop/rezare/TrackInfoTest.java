/*
 * Robolectric tests for the track info dialog, opened through context menu group 6. Each test
 * writes a playlist file into the app's private storage before launching, so the activity starts
 * on the given tracks. Asset tracks are read from the app's assets, and URL tracks get their tags
 * from metadata retriever registrations. Live tracks trigger a fetch of /7.html from the stream's
 * own server, here a LocalServer. The dialog's fields are read back through text, which treats
 * hidden views as null.
 */
package com.bravenix.pop.rezare;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Track info from the list's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The parse test reads these fields as current listeners 5, status 1, peak 9, maximum 100,
     * unique 4 and bitrate 128, followed by the song title, which keeps its own comma.
     */
    private static final String PAGE = "<html><body>5,1,9,100,4,128,Night, Live</body></html>";

    private Host host;
    private LocalServer server;
    private ActivityController<Audio569167> controller;

    @Before
    public void start() throws Exception {
        host = new Host();
        // The last argument false answers at once; the slow test passes true and lets the held
        // response go through its release latch.
        server = new LocalServer().serve("/7.html", 200, "text/html", PAGE.getBytes("UTF-8"), false);
    }

    @After
    public void stop() {
        server.close();
    }

    /** Opens the screen on a playlist of these tracks: file, title, type. */
    private Audio569167 open(String... tracks) throws Exception {
        JSONArray files = new JSONArray();
        JSONArray titles = new JSONArray();
        JSONArray descriptions = new JSONArray();
        JSONArray types = new JSONArray();
        for (int i = 0; i < tracks.length; i += 3) {
            files.put(tracks[i]);
            titles.put(tracks[i + 1]);
            descriptions.put("About " + tracks[i + 1]);
            types.put(tracks[i + 2]);
        }
        JSONObject playlist = new JSONObject().put("id", "Audio569167/playlist_1009210_849637_569167")
                .put("creationTime", System.currentTimeMillis()).put("files", files).put("titles", titles)
                .put("descriptions", descriptions).put("trackTypes", types);
        try (OutputStream out = host.app.openFileOutput("Audio569167_playlist.json", Context.MODE_PRIVATE)) {
            out.write(playlist.toString().getBytes("UTF-8"));
        }
        controller = host.launch(null);
        return controller.get();
    }

    private Dialog trackInfo(Audio569167 activity, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden and invisible views both give null, which is how the tests assert that a field is
        // absent; a missing id would throw instead.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void anAssetTrackShowsItsTags() throws Exception {
        Dialog dialog = trackInfo(open("sunrise.ogg", "Sunrise", "asset"), 0);
        assertTrue(dialog.isShowing());
        assertEquals("Sunrise Chime", text(dialog, R.id.title_text));
        assertEquals("Rezare Studio", text(dialog, R.id.artist_text));
        assertEquals("Rezare Tones", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals("About Sunrise", text(dialog, R.id.description_text));
        // Only live tracks fill the Shoutcast section.
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aUrlTrackShowsItsTagsAndOneThatCantBeReadItsOwnTitle() throws Exception {
        String url = server.url("/song.mp3");
        // Only the artist is registered, so the title still comes from the playlist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        // The retriever throws for this URL, so the dialog must fall back to the playlist title
        // and description and hide the artist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/bad.mp3")),
                new IllegalArgumentException("unreadable"));
        Audio569167 activity = open(url, "Song", "url", server.url("/bad.mp3"), "Bad", "url");
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Loopback Band", text(dialog, R.id.artist_text));
        dialog.dismiss();
        dialog = trackInfo(activity, 1);
        assertEquals("Bad", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("About Bad", text(dialog, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        Dialog dialog = trackInfo(open(server.url("/stream"), "Radio", "live"), 0);
        // Lines are joined with the platform separator; the title is the track title, a blank
        // line, then the song title from the page.
        String eol = System.getProperty("line.separator");
        assertEquals("Radio" + eol + eol + "Night, Live", text(dialog, R.id.title_text));
        // Status 1 is shown as online, and the numbers come from PAGE: 5 current and 4 unique
        // listeners, peak 9, maximum 100, bitrate 128.
        assertEquals("Stream is online" + eol + "Listeners: 5 (4 unique)" + eol + "Peak listeners: 9" + eol
                + "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhosePageFailedIsNotAskedAgain() throws Exception {
        LocalServer failing = new LocalServer();
        // A 500 with an empty body makes the status lookup fail.
        failing.serve("/7.html", 500, "text/html", new byte[0], false);
        try {
            Audio569167 activity = open(failing.url("/stream"), "Radio", "live");
            Dialog dialog = trackInfo(activity, 0);
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals(failing.url("/stream"), activity.lastBadHtml);
            // Once the record is emptied, an empty list after the second dialog shows that no new
            // request reached the server.
            failing.acceptHeaders.clear();
            dialog.dismiss();
            dialog = trackInfo(activity, 0);
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertTrue(failing.acceptHeaders.isEmpty());
        } finally {
            failing.close();
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        LocalServer slow = new LocalServer();
        slow.serve("/7.html", 200, "text/html", PAGE.getBytes("UTF-8"), true);
        try {
            Audio569167 activity = open(slow.url("/stream"), "Radio", "live");
            RoboMenuItem item = new RoboMenuItem(0);
            item.setGroupId(6);
            activity.onContextItemSelected(item);
            // Waits until the request has reached the server and is held, so the cancel below
            // happens while the lookup is still running.
            host.idleUntil(() -> slow.heldRequest.getCount() == 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // Letting the response through after the cancel checks that a late answer opens no
            // dialog: the latest dialog stays the cancelled progress one and the pending item is
            // cleared.
            slow.release.countDown();
            host.idle();
            assertFalse(progress.isShowing());
            assertTrue(ShadowDialog.getLatestDialog() == progress);
            assertNull(activity.trackInfoItem);
        } finally {
            slow.close();
        }
    }

    @Test
    public void theInfoDialogSurvivesARotation() throws Exception {
        // Three hundred repeats make the description long enough for the scroll view to move 120
        // pixels.
        String title = String.join(" ", Collections.nCopies(300, "Sunrise"));
        Dialog shown = trackInfo(open("sunrise.ogg", title, "asset"), 0);
        ScrollView scrollView = shown.findViewById(R.id.scrollview);
        scrollView.scrollTo(0, 120);
        assertEquals(120, scrollView.getScrollY());
        // Recreating the activity must close the old dialog and show a new one owned by the new
        // activity, with the same texts and scroll position.
        controller.recreate();
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shown.isShowing());
        assertTrue(dialog.getOwnerActivity() == controller.get());
        assertTrue(dialog.isShowing());
        assertEquals("Sunrise Chime", text(dialog, R.id.title_text));
        assertEquals("Rezare Studio", text(dialog, R.id.artist_text));
        assertEquals("About " + title, text(dialog, R.id.description_text));
        assertEquals(120, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void theStatusPageIsParsed() {
        ShoutcastInfo info = ShoutcastInfo.parse(PAGE);
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Night, Live", info.getSongTitle());
        // parse gives null for text that is not a status page and for a non-numeric field, here x
        // in the peak position.
        assertNull(ShoutcastInfo.parse("<html><body>Not a status page</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>5,1,x,100,4,128,Song</body></html>"));
    }
}
