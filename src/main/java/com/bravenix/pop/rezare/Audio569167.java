/*
 * Shows a list of audio tracks and drives a bound AudioService to play, pause, seek, skip, shuffle
 * and repeat them, while a bound AudioCacheService keeps a record of downloaded copies. In
 * onCreate the playlist is either built at once from string-array resources or requested from
 * Audio569167_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver and replace
 * the playlist field. onStart binds both services, registers the receivers and starts
 * PlaylistCacheTask, and onStop undoes each of these. Player changes reach the screen through
 * AudioServiceReceiver broadcasts and through direct calls on the bound service. Shuffle and
 * repeat modes persist in shared preferences, and context menu actions set sounds, share, download
 * or open a track info dialog filled by background tasks.
 */
package com.bravenix.pop.rezare;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that shows a list of audio tracks and a set of controls to play the selected track.
 * <p>
 * The {@link AudioService} runs in the background and actually controls the player.  To receive
 * updates from the service, the activity uses two different methods:
 * <ul>
 *     <li>a bound service connection</li>
 *     <li>a {@link android.content.BroadcastReceiver BroadcastReceiver}</li>
 * </ul>
 * In addition to providing some basic controls to play, pause, and skip tracks, the activity
 * provides controls to reposition the current playback position using a SeekBar, and to change
 * the shuffle and repeat modes.
 */
public class Audio569167 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    private static boolean logEnabled = true;

    /**
     * True when Playlist.isExpandable says the playlist comes from the playlist manager rather
     * than being built here. It decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it, and it survives recreation through EXPANDABLE_KEY.
     */
    private boolean playlistExpandable;

    /**
     * Static helper shared by every instance; isParentReachable is its only user here, and it
     * decides whether the toolbar can navigate up to a parent screen.
     */
    private static AndromoActivity.ParentNavigation activityHelper = new AndromoActivity.ParentNavigation();

    /**
     * Last background colour from onToolbarSwatchReady that was not -1; it is painted onto the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1 if
     * no entry matches and is passed to ActivityNames.getName when share text comes out empty.
     */
    int activityIndex = -1;

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once storage write access is
     * held. The type code doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound type to apply when the grant arrives. The pending fields carry the
     * track across that asynchronous step and are reset to -1 once the work runs or the user
     * declines.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Stored before any prompt appears, because the answers arrive later in callbacks that
        // read only these fields, not the parameters.
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;

        // Check whether this app has write external storage permission.
        int writeExternalStoragePermission =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission there are two routes: explain first when the system says a
        // rationale should be shown, or request straight away.
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining why we need this permission.
                String title = getString(R.string.file_save_permission_request);
                // One listener serves both buttons, so the switch on the button constant decides.
                // OK asks for the permission using the stored type as request code; any other
                // button drops the pending request.
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because this callback
                                // runs after the method has returned.
                                ActivityCompat.requestPermissions(Audio569167.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button forgets the pending sound, so a stray
                                // permission result later applies nothing.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing with back or a touch outside calls neither button, so the cancel
                    // listener must clear the request too.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so ask now; the result reaches onRequestPermissionsResult
                // with soundType as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission already held: map the menu code to the RingtoneManager constant. Example:
            // soundType 2 becomes TYPE_NOTIFICATION. Any other code does nothing.
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The work ran synchronously, so nothing remains pending.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Audio569167_playlist.json. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass DateUtils.DAY_IN_MILLIS, or 0 while
     * track info is in use.
     */
    private void loadPlaylistIfStale(long maximumAgeInMilliseconds) {
        // The intent names Audio569167_PlaylistManager explicitly, so the action string only
        // selects the operation inside that service; startService returns at once.
        Intent playlistLoadIntent =
                new Intent("com.bravenix.pop.rezare.Audio569167.PlaylistManager.action.LOAD", null, this,
                        Audio569167_PlaylistManager.class);
        playlistLoadIntent.putExtra(
                "com.bravenix.pop.rezare.PlaylistManager.extra.FILENAME",
                "Audio569167_playlist.json");
        // Put as a long because the parameter is long, so the receiving side has to read it with a
        // long getter to see the value.
        playlistLoadIntent.putExtra(
                "com.bravenix.pop.rezare.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maximumAgeInMilliseconds);
        startService(playlistLoadIntent);
    }

    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String performer = item.performer;
                String composer = item.composer;
                String copyright = item.copyright;
                boolean havePerformer = (performer != null && performer.length() > 0);
                boolean haveComposer = (composer != null && composer.length() > 0);
                boolean haveCopyright = (copyright != null && copyright.length() > 0);

                // Parentheses appear only if at least one credit exists, and the nested branches
                // put ", " only between parts that are present, so no leading or doubled comma can
                // appear.
                if (havePerformer || haveComposer || haveCopyright) {
                    nowPlayingText += " (";
                    if (havePerformer) {
                        nowPlayingText += performer;
                        if (haveComposer) {
                            nowPlayingText += ", " + composer;
                        }
                        if (haveCopyright) {
                            nowPlayingText += ", " + copyright;
                        }
                    } else if (haveComposer) {
                        nowPlayingText += composer;
                        if (haveCopyright) {
                            nowPlayingText += ", " + copyright;
                        }
                    } else if (haveCopyright) {
                        nowPlayingText += copyright;
                    }
                    nowPlayingText += ")";
                }
                // shouldShareUrl decides whether the link is appended; the space separates it from
                // the title text before it.
                if (item.shouldShareUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                // A titleless item falls back to its url alone; credits and the share check are
                // skipped in this branch.
                String src = item.url;
                if (src != null && src.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        // Always returns the formatted resource, even when nowPlayingText stayed empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    // Fills the track info fields from the stream status of a live stream.
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastInfo;
        // empty() is compared by reference, so only that shared instance counts as no data; the
        // failure path and non-asset live streams without fresh data pass exactly that instance.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // When the stream reports a song, the title shows the item title, a blank line, then
            // the song, e.g. "Radio" + two separators + "Song"; otherwise only the item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + eol + eol + info.getSongTitle() : item.title;
            // Five lines joined by the platform separator: online or offline (any non-zero
            // streamStatus counts as online), current and unique listeners, peak, maximum and
            // bitrate, each from its own format resource.
            shoutcastInfo =
                    getString((info.streamStatus != 0)
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Live streams carry no tag data, so these are blanked; onPrepareDialog hides every
        // section whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the ShoutcastInfoTask listener on success or failure. Clearing loadTask and
     * trackInfoItem first means the spinner's cancel handler and onSaveInstanceState no longer see
     * a load in progress; the dialog swap then happens on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Posting to the handler moves the dialog work onto the main thread whichever thread
            // the listener ran on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog destroys the progress dialog rather than hiding it, so the next
                    // showDialog(3) builds a new one and its onPrepareDialog starts a fresh load.
                    removeDialog(3);
                    fillShoutcastTrackInfo(item, info);
                    // The scroll is reset for new info, and showingTrackInfo must be true before
                    // showDialog because onPrepareDialog fills the views only when this flag is
                    // set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the primary colour while shuffling and the accent colour
     * otherwise. SEQUENTIAL and any other mode also reset the icon; SHUFFLE keeps the icon already
     * set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects, then refreshes the indicator, stores the mode name under PLAYLIST_MODE_KEY
     * and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            // Shuffling the local copy first gives it a shuffleOrder that can be copied to the
            // service below.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The local order is copied when the service list is empty or has as many items,
                // so both lists play in the same order; otherwise the service reshuffles itself.
                // Example: a 10-entry order with a 10-item service list is copied; with 12 items
                // the service calls shuffle().
                boolean copied = false;
                if (playlist != null) {
                    if (playlist != null && playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                             servicePlaylist.items.size() == 0 ||
                             playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        // Just copy the shuffled order rather than asking the AudioService
                        // object to re-shuffle the playlist.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newShuffleMode);

        // Save the shuffle mode to preferences
        SharedPreferences playerPrefs = getPlayerPrefs();
        // The enum name is stored so readShufflePref can turn it back with valueOf; commit writes
        // synchronously before the toast shows.
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newShuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the shuffle button click produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and every other mode the plain repeat icon; ONE_TRACK and
     * ALL_TRACKS are tinted primary, OFF and unknown modes accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (newRepeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.getColorFromAttr(
                                    this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its setter rather than by editing its
     * playlist field. The local playlist, the indicator and the REPEAT_MODE_KEY preference follow,
     * and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);

        // Save the repeat mode to preferences
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener receives both buttons, so callers switch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the separate cancel listener covers back presses and outside touches, which
     * trigger neither button.
     */
    private void showConfirmDialog(String title,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when playing and the service holds
     * this activity's playlist, so playback of another list leaves play visible. Views are looked
     * up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the location
     * the service maps that path to; any missing piece gives false.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Brings the cache status of the playlist items up to date with the files in storage and the
    // state of the audio service.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute(); doInBackground reads this activity's fields from the
         * background thread.
         */
        Audio569167 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Walks every playlist row and brings the cache service's record in line with storage
            // and with the player, returning whether any record changed. Storage counts as present
            // when mounted read-write or read-only.
            Playlist currentPlaylist = activity.playlist;
            boolean anyChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean isMountedStorage = (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
                // Queued downloads start only while Wi-Fi is available.
                boolean isWifiAvailable = Connectivity.isWifiAvailable();

                if (activity.audioService != null) {
                    // Rows are matched against the service's current item only while the service
                    // plays this playlist; otherwise AudioItem.empty() is used so no row matches.
                    boolean isPlayingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem =
                            (isPlayingCurrentPlaylist) ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once onStop's cancel(true) marks the task cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String src = item.url;
                            boolean sameSrc;
                            // Urls are compared after normalizeUri and ignoring case, so two
                            // spellings of one address still match the playing item.
                            if (currentAudioItem != null &&
                                    item.url != null && currentAudioItem.url != null) {
                                sameSrc = AudioItem.normalizeUri(item.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentAudioItem.url));
                            } else {
                                sameSrc = false;
                            }
                            if (activity.audioCacheService.hasItem(src)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(src);
                                // A record marked cached loses that flag when storage is gone or
                                // its file no longer exists.
                                if (cacheItem.cached) {
                                    if (!(isMountedStorage && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(src, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isMountedStorage && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(src, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                src, CacheItem.Status.NONE);
                                    }
                                    anyChanged = true;
                                }

                                // Queued items start downloading under Wi-Fi only if downloadable
                                // and not live; a row still marked PLAYING or STREAMING that is
                                // not the service's current track is set back to STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (isWifiAvailable && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !sameSrc)) {
                                    activity.audioCacheService.setItemStatus(
                                            src, CacheItem.Status.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The matching row takes STREAMING or PLAYING from the service, PAUSED
                            // when paused; in any other state the continue leaves it unchanged and
                            // uncounted.
                            if (isPlayingCurrentPlaylist && sameSrc) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(src, newStatus);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not bound.  Simply check whether files are in
                    // external storage.
                    int count = activity.playlist.size();
                    // Without the service only the storage checks run; each continue skips the
                    // change flag for rows that already agree with storage.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String src = item.url;
                            if (activity.audioCacheService.hasItem(src)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(src);
                                if (cacheItem.cached) {
                                    if (isMountedStorage && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(src, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isMountedStorage && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(src, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                src, CacheItem.Status.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the Object result and cast back in onPostExecute.
            return anyChanged;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread; the whole list is redrawn only when something changed and
            // the task was not cancelled.
            Boolean anyChanged = (Boolean)o;
            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Left empty so a cancelled task touches no views; AsyncTask does not call onPostExecute
         * after cancellation.
         */
        @Override
        protected void onCancelled() {}
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, which holds the recycler, the controls stub and the ad container
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * True for any non-null url other than the one remembered in lastBadHtml, so a stream whose
     * info failed once is not fetched again; a null url never counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Formats seek positions reported by the service and by the seek bar through TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * One Toast is reused so quick taps replace the message instead of queueing several; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when the app may not yet write system settings. It stores the request and asks the user
     * to open the system page; onActivityResult with WRITE_SETTINGS_REQUEST_CODE picks the request
     * up and continues with setSoundWithPermission.
     */
    private void requestWriteSettingsThenSet(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        String title = getString(R.string.write_settings_permission_request);
        // Show a dialog allowing the user to grant the permission in the system settings.
        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the settings page
                        // for this one app.
                        Intent writeSettingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        final Uri packageUri =
                                Uri.parse("package:com.bravenix.pop.rezare");
                        writeSettingsIntent.setData(packageUri);
                        // On return, onActivityResult checks canWriteSettings again instead of
                        // trusting the result code.
                        Audio569167.this.startActivityForResult(
                                writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending state so onActivityResult has nothing to
                        // resume.
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the bound service while keeping the track it is on. When
     * the activity's and service's playlists differ, the current track is located in the loaded
     * list by stored index, then by item equality, then by url ignoring case. It returns early if
     * the service holds a different playlist entirely.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initShuffle();
                Playlist currentPlaylist = playlist;
                boolean unchanged = true;
                // The same object needs no comparison; unchanged stays true and the track search
                // is skipped.
                if (currentPlaylist != servicePlaylist) {
                    if (currentPlaylist != null) {
                        // Any difference in name, id, source, folder, modes, start index, items or
                        // shuffle order marks the copies as changed; Equality.areEqual compares
                        // each pair.
                        if (!Equality.areEqual(servicePlaylist.name, currentPlaylist.name)
                                || !Equality.areEqual(servicePlaylist.id, currentPlaylist.id)
                                || !Equality.areEqual(servicePlaylist.source, currentPlaylist.source)
                                || !Equality.areEqual(servicePlaylist.folder, currentPlaylist.folder)
                                || !Equality.areEqual(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                                || !Equality.areEqual(servicePlaylist.updateMode, currentPlaylist.updateMode)
                                || !Equality.areEqual(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                                || !Equality.areEqual(servicePlaylist.startIndex, currentPlaylist.startIndex)
                                || !Equality.areEqual(servicePlaylist.items, currentPlaylist.items)
                                || !Equality.areEqual(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // The early return leaves the service untouched, including its playlist and
                    // start position.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // The audio service is handling some other playlist.
                        return;
                    }
                    // The service's stored index is trusted only when the item there is the item
                    // it is playing; otherwise the item is searched for.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameItem(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Look for the service's current track in the new playlist, first by
                        // item, then by URL.
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {
                            if (loadedPlaylist.items != null) {
                                int itemCount = loadedPlaylist.items.size();
                                for (int i = 0; i < itemCount; ++i) {
                                    // First pass uses equals. Example: the current item sits at
                                    // position 4 of the loaded list, so trackIndex becomes 4.
                                    if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            // Second pass takes the first item whose url matches ignoring case. If
                            // both fail, trackIndex stays -1 and isValidIndex rejects it, leaving
                            // the loaded list's own current index.
                            if (trackIndex == -1) {
                                String currentSrc = currentItem.url;
                                if (loadedPlaylist.items != null && currentSrc != null) {
                                    int itemCount = loadedPlaylist.items.size();
                                    for (int i = 0; i < itemCount; ++i) {
                                        if (currentSrc.equalsIgnoreCase(loadedPlaylist.items.get(i).url)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's player state onto the loaded list whenever the service had
                // a playlist, changed or not.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached with or without a service playlist, so the service always ends with the
            // loaded list and startPosition reset to 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * -1 means take the text colour of the toolbar theme; without that theme attribute the
     * previous primaryColor stays. Accent starts equal to primary and becomes the theme's
     * secondary colour when the theme exists. Transport buttons and time labels get primary, mode
     * indicators accent.
     */
    private void applyColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getResourceIdFromAttr(
                            this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Computed after the branch above because it depends on the final primaryColor.
        accentColor = this.primaryColor;
        int accentThemeId =
                ThemeUtils.getResourceIdFromAttr(
                        this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, accentThemeId), this.primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
     * ringtones a phone radio. The item, playlist folder and RingtoneManager type then go to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver. Each failed check
     * shows a long toast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on any device; a ringtone needs
                    // hasCellular. Example: a device reporting PHONE_TYPE_NONE gets the Wi-Fi
                    // message for ringtones only.
                    if (hasCellular() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // AudioItem travels as a parcelable extra, the same way
                        // onSaveInstanceState stores it.
                        intent.putExtra("com.bravenix.pop.rezare.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bravenix.pop.rezare.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bravenix.pop.rezare.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for anything but the three RingtoneManager constants; each
            // caller shown passes one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Makes trackIndex current, gives this playlist to the service and sends a play intent
     * carrying the index. Nothing is sent when the adapter has no item at that index or no service
     * is bound. trackTitleView is nulled so the next setTrackTitle looks the view up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, which holds the playlist set in updatePlaylistView or
        // onServiceConnected.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // The action and class come from the bound instance, and startService delivers the
            // command even if the binding has since dropped.
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.bravenix.pop.rezare.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            trackTitleView = null;
            // When the connection is gone, bind again and let onServiceConnected refresh the
            // screen; otherwise refresh now.
            if (!playlistBound) {
                bindRequested = true;
                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Sets the title text.
     *
     * @param message   The text or null to clear the text
     */
    private void setTrackTitle(String message) {
        // statusText keeps the text even before the view exists, so onSaveInstanceState can save
        // it and other code can compare it with no_track.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Turns a RingtoneManager type into its display string for toasts, throwing
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Receives updates from the AudioService.  The service broadcasts updates when the player
     * state changes or the playback position changes.  It also broadcasts updated text to be
     * shown in the track title TextView when the metadata changes or an error occurs.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service plays another playlist, so this
            // screen's controls reflect only its own list.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.bravenix.pop.rezare.broadcast.STATE_CHANGED".equals(action)) {
                // The extra holds an enum name; valueOf throws if it is missing or not a State
                // name.
                String stateName = intent.getStringExtra("com.bravenix.pop.rezare.extra.STATE");
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now playing text, switches to the pause
                    // button, stops blinking and zeroes the seek bar and time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // The title is cleared unless it already shows no_track, so that text stays
                    // while any other text, error messages included, goes.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // A full refresh through updateNowPlayingUi, which also starts the one-second
                    // seek bar updates.
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // Paused shows the play button and starts blinking the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so the row status icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.pop.rezare.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar reference is null, as it is
                // after onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.bravenix.pop.rezare.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.bravenix.pop.rezare.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bravenix.pop.rezare.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the title already
                // shows something other than no_track, the title is cleared instead; example:
                // "Song" arrives while Stopped with statusText "Song", so the title becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.bravenix.pop.rezare.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.bravenix.pop.rezare.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.bravenix.pop.rezare.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; both are accepted
     * without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.pop.rezare.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ; // Nothing to do.
            } else if ("com.bravenix.pop.rezare.SetRingtoneService.ERROR".equals(action)) {
                ; // Nothing to do.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored
            // modes, sync with the service and redraw. LOADED also saves and refreshes the player
            // UI; EXPANDED stops the refresh spinner.
            String action = intent.getAction();
            if ("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service without a playlist counts as a match.
                boolean isPlayingCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap; getRepeatMode and getShuffleMode prefer stored
                // preferences, so the user's choice overrides what the loaded list held.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio569167_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // Writes the list back through the manager with the modes just applied.
                    savePlaylistState();
                    // When the service already held this list, or none, it gets the new object so
                    // both refer to the same playlist.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlayingUi();
                    // A service paused on this playlist restarts the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was read from the file, so build it from the resources.
                expandPlaylist();
            } else if ("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio569167_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved.  Nothing more to do.
            } else if ("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra is a PlaylistStatus name and valueOf throws on unknown names; only
                // ERROR_EXPANDING needs action, ending the spinner started by expandPlaylist.
                String status = intent.getStringExtra("com.bravenix.pop.rezare.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The bound service connection to the AudioService.  The event methods are executed on the
     * UI thread.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        // The service object is taken from the binder's serviceReference and called directly from
        // here on. The UI is refreshed, a paused service on this list restarts the blinker, the
        // playlists are reconciled, and any pending auto play runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceReference.get();
            // Set before the refresh because updateNowPlayingUi and playTrack need audioService in
            // place.
            playlistBound = true;

            // Update the player UI controls.
            updateNowPlayingUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same playlist wins, so its current index
                // and shuffle order are what the list shows; the adapter is switched to that
                // object too.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The audio service contains a playlist.  If it is the same playlist,
                    // use the service's copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service has no tracks, so give it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An AutoPlayTrack index from the start intent takes priority over
                // playFirstPending; both are cleared so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Runs even with no playlist, so the indicators still reflect the stored preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playlistBound = false;
        }
    };

    /**
     * The bound service connection to the AudioCacheService.  The event methods are executed on
     * the UI thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Makes audio_cache.dat the service's current cache file. If another named file was
        // active, its map is registered and saved under that name before switching.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                    if (audioCacheService.currentFilename == null ||
                            audioCacheService.currentFilename.length() <= 0) {
                        // The second argument is true only here, where a map exists without any
                        // file name.
                        audioCacheService.setCurrentFile("audio_cache.dat", true);
                    } else {
                        // Register and save the current cache map, then switch to the
                        // default cache file.
                        AudioCacheService.registerCacheMap(
                                audioCacheService.currentFilename, audioCacheService.cacheMap);
                        audioCacheService.saveFile(audioCacheService.currentFilename);
                        audioCacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.setCurrentFile("audio_cache.dat", false);
            }
            // If this activity's own cache file is neither loaded nor current, AudioCacheLoader is
            // started to merge it into the current cache and delete it, as MERGE_AND_DELETE
            // requests.
            if (AudioCacheService.getCacheMap("Audio569167_cache.dat") == null
                    && !"Audio569167_cache.dat".equals(audioCacheService.currentFilename)) {
                // Merge this activity's cache file into the current cache.
                Intent loadCacheIntent =
                        new Intent(audioCacheService, AudioCacheLoader.class);
                loadCacheIntent.putExtra(
                        "com.bravenix.pop.rezare.extra.FILENAME",
                        "Audio569167_cache.dat");
                loadCacheIntent.putExtra(
                        "com.bravenix.pop.rezare.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadCacheIntent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            audioCache = null;
        }
    };

    /**
     * Requires a bound service and a playlist; isSamePlaylist decides whether the service's list
     * is this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that the check returns true.
     */
    private boolean canWriteSettings() {
        boolean retval;
        if (android.os.Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }
        return retval;
    }
    /**
     * A missing TelephonyManager counts as having a phone, so only a device reporting
     * PHONE_TYPE_NONE is excluded.
     */
    private boolean hasCellular() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Only read-write MEDIA_MOUNTED counts here, unlike the cache task, which also accepts a
     * read-only mount.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * progressPending ends true exactly when the spinner could not be shown; it is saved in
     * onSaveInstanceState so a recreated activity still starts it from onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        // Record the pending refresh so that the progress is shown once the menu item exists.
        boolean actionRefreshFailed = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        } else {
            actionRefreshFailed = true;
        }
        progressPending = actionRefreshFailed;
    }

    /**
     * Clearing progressPending stops a later onCreateOptionsMenu from restarting the spinner;
     * called on expansion results, on errors and in onStop.
     */
    private void stopRefreshProgress() {
        // Restore the icon
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Registers a playlist shell with id and modes as the manager's current playlist, then asks
     * the manager to fill it from four parallel string arrays (files, titles, descriptions, types)
     * and save it to the JSON file. The PLAYLIST_EXPANDED or ERROR broadcast ends the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent playlistExpandIntent =
                new Intent(
                        "com.bravenix.pop.rezare.Audio569167.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio569167_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        // Same id as the resource-built playlist in onCreate.
        playlistBuilder.id = "Audio569167/playlist_1009210_849637_569167";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio569167_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistExpandIntent.putExtra(
                "com.bravenix.pop.rezare.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio569167_track_files);
        playlistExpandIntent.putExtra(
                "com.bravenix.pop.rezare.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio569167_track_titles);
        playlistExpandIntent.putExtra(
                "com.bravenix.pop.rezare.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio569167_track_descriptions);
        playlistExpandIntent.putExtra(
                "com.bravenix.pop.rezare.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio569167_track_types);
        playlistExpandIntent.putExtra(
                "com.bravenix.pop.rezare.PlaylistManager.extra.FILENAME",
                "Audio569167_playlist.json");
        playlistExpandIntent.putExtra(
                "com.bravenix.pop.rezare.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);
        startRefreshProgress();
    }

    /**
     * The first call creates the adapter, with this activity as click and context menu listener;
     * later calls give the existing adapter the new playlist. The scroll position is then restored
     * and any pending auto play handled.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always plays while a paused one
                // plays only for a different list. Example: paused on this same list leaves
                // playback alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so a later refresh cannot start the track.
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request there is nothing more to do.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Named preferences shared by every activity using AUDIO_ACTIVITY_PREFS_KEY, unlike
     * getPreferences, which restoreListPosition uses per activity.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * The preference wins; the fallbacks run only if readRepeatPref returns null, which happens
     * only when no preferences object exists, since a missing key already defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences playerPrefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (playerPrefs != null) {
            String repeatModeName = playerPrefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL; a
     * missing key already yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences playerPrefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (playerPrefs != null) {
            String shuffleModeName = playerPrefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored string is not a ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    // Restore the list position saved by saveListPosition().
    private void restoreListPosition() {
        // A missing key scrolls to the top, position 0.
        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            int listIndex = activityPrefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Save the first visible list position along with the player state and current track.
    private void saveListPosition() {
        // Nothing is saved without a layout manager. NO_POSITION, as with an empty list, is stored
        // as 0; player state and index are written only when a playlist exists.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstItem);
                    if (playlist != null) {
                        editor.putString(
                                PLAYER_STATE_KEY,
                                playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar reference is looked up once and cached; the time text resets even when no seek
     * bar exists.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The running flag keeps repeated calls from posting the blink task more than once; the first
     * toggle comes after intervalMillis.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Without a service playing this playlist, every control is reset and the title shows
     * no_track. Otherwise, once prepared, the seek bar's maximum is the duration and position and
     * times are filled, with -1 shown as 0:00; the one-second updater starts while playing.
     */
    private void updateNowPlayingUi() {
        // Looked up fresh on each call because onStop nulls the seekBar field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || (!isPlayingCurrentPlaylist())) {
                // Reset the transport buttons and seek bar.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when missing, null or no_track, so text from
                // broadcasts or errors stays.
                if (trackTitleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String positionString = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(positionString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int trackDuration = audioService.getDuration();
                setTotalTimeText((trackDuration != -1)
                        ? TimeFormatter.format(trackDuration) : "0:00");
                if (audioService.isPlaying()) {
                    // seekBarUpdater reposts itself each second while the service is playing.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Set on every refresh; each call replaces the listener set before.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count, since the updater's own setProgress calls arrive with
                    // fromUser false.
                    if (fromUser && audioService != null) {
                        // Seek only if the service is playing the current playlist, but show
                        // the time the user selected either way.
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The final button state follows the service's isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers the playlist as the manager's current one, then asks the manager to write it to
     * the JSON file; PLAYLIST_SAVED comes back when done.
     */
    private void savePlaylistState() {
        Intent playlistHelperIntent =
                new Intent(
                        "com.bravenix.pop.rezare.Audio569167.PlaylistManager.action.SAVE", null, this,
                        Audio569167_PlaylistManager.class);
        playlistHelperIntent.putExtra(
                "com.bravenix.pop.rezare.PlaylistManager.extra.FILENAME", "Audio569167_playlist.json");
        Audio569167_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistHelperIntent);
    }

    /**
     * Both indicators take the effective modes, preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Acts only once currentTimeView has been looked up.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The blinking may have stopped while the label was invisible, so make it visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Builds the context menu for a list item.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id carries the row index and the group id the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share), which onContextItemSelected switches on. An invalid
        // index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Hidden without a phone radio, matching the rule in setTrackAsSound.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Handles a click on a list item.
    @Override
    public void onItemClick(int index) {
        // Negative indexes mean no row and are ignored.
        if (index < 0) {
            return;
        }
        // Play the selected track
        playTrack(index);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent = null;

        // An item id of -1 means the context menu was not invoked on a list entry.
        final int index =
                item.getItemId();
        // An id of -1 goes to the base class unhandled.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the item and shows dialog 3, whose onPrepareDialog starts the background info
        // load.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {

            case 1:  // set as ringtone
                if (ringtoneEnabled) {
                    // Each sound type passes two steps, write-settings access from API 23, then
                    // storage permission, with the code 1, 2 or 3 carried through both.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;

            case 2:  // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;

            case 3:  // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;

            case 4: // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Empty share text falls back to listening_to with the activity name
                            // from ActivityNames.
                            if (nowPlayingText.length() == 0) {
                                String activityName =
                                        ActivityNames.getName(this, activityIndex);
                                nowPlayingText = getString(R.string.listening_to, activityName);
                            }
                            serviceIntent = new Intent(Intent.ACTION_SEND);
                            serviceIntent.setType("text/plain");
                            serviceIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (serviceIntent != null) {
                        startActivity(serviceIntent);
                    }
                }
                break;

            // Builds a play intent for AudioService with track index, playlist id, key prefix,
            // title and a pending load intent for the playlist file, wraps it in a PendingIntent
            // and hands it to the cache service as the auto-play intent with the download.
            case 11:  // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two codes from RequestCodes.next keep the two PendingIntents apart,
                        // since PendingIntents with equal code and equal intents, ignoring extras,
                        // are the same object.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String contentTitle = audioItem.title;
                        serviceIntent = new Intent(
                                "com.bravenix.pop.rezare.audio.action.PLAY", null, this,
                                AudioService.class);
                        serviceIntent.putExtra("com.bravenix.pop.rezare.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.bravenix.pop.rezare.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.bravenix.pop.rezare.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.bravenix.pop.rezare.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio569167_PlaylistManager.getKeyPrefix());
                        if (contentTitle != null && !contentTitle.isEmpty()) {
                            serviceIntent.putExtra("com.bravenix.pop.rezare.extra.TITLE", contentTitle);
                        }
                        Intent loadIntent =
                                Audio569167_PlaylistManager.createLoadIntent(
                                        this, "Audio569167_playlist.json");
                        serviceIntent.putExtra("com.bravenix.pop.rezare.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound service is called directly; otherwise the same request goes
                            // as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.bravenix.pop.rezare.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.bravenix.pop.rezare.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.bravenix.pop.rezare.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.bravenix.pop.rezare.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same split as above: a DOWNLOAD intent without auto play when unbound, a
                        // direct call when bound.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent(
                                    "com.bravenix.pop.rezare.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.bravenix.pop.rezare.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.bravenix.pop.rezare.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                    }
                }
                break;

            case 13: // cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        // Only queued or downloading items can be cancelled; the timestamp and
                        // current cache filename go with the cancel request to FileDownloader.
                        if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(url);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.bravenix.pop.rezare.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.bravenix.pop.rezare.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.bravenix.pop.rezare.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.bravenix.pop.rezare.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case 14: // play track
            case 15:
                playTrack(index);
                break;

            // Pause and stop act only when the row is the current track of the service's playlist
            // and that playlist is this one.
            case 16:  // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:  // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The current track seeks to 0 and its cached progress resets; any other row only has
            // its cached progress reset. The list is redrawn if either happened.
            case 18: {  // rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file directly when bound, otherwise through a DELETE intent.
            case 19:  // delete cached item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent(
                                    "com.bravenix.pop.rezare.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.bravenix.pop.rezare.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed.
        return true;
    }

    /**
     * Dialog 2 is the track info AlertDialog around audio_track_info; dialog 3 is the
     * indeterminate progress shown while info loads. Both are managed dialogs, so onPrepareDialog
     * fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState
                        // records the dialog as closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the running load and removes dialog 3 so
                        // the next request builds it anew; with no task running nothing else
                        // happens.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share appears as an always-shown action with an icon when shareInActionBar, otherwise it is
     * removed. Refresh is kept only when needRefreshAction, and a pending spinner starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareButton.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set here because startRefreshProgress needs it to show the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items not handled, and the shuffle items, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // Rebuild the playlist so that changed track files show up in the list.
                saveListPosition();
                // The list position is saved first so updatePlaylistView can restore it once the
                // expanded list arrives.
                expandPlaylist();
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items act only with a playlist; otherwise they reach the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // With a prepared service the text is listening_to with its now playing text,
                // skipping no_track, plus the url if shareable. Example: "Song" and a shareable
                // url u gives the formatted text, a space, then u.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !(nowPlaying.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the activity name so the share never sends nothing.
                if (nowPlayingText.length() == 0) {
                    String activityName =
                            ActivityNames.getName(this, activityIndex);
                    nowPlayingText = getString(R.string.listening_to, activityName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            // consumed stays false, so the base class also receives the shuffle items.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            // Stop is sent only with a bound service but counts as consumed either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            }

            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 is filled when showingTrackInfo is set and its view exists: the title, or
     * track_has_no_title, and each section shown only when its text is non-empty. Dialog 3 starts
     * the background load for trackInfoItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View view;
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of a section are toggled together so a hidden
                    // section leaves no stray heading or line.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream status text is only filled for live streams; other tracks set it to
                    // "" and the section hides.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                                    textView.setText(trackInfoDescription);
                                    textView.setVisibility(View.VISIBLE);
                                    final ScrollView scrollView =
                                            trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // The scroll is posted so it runs after layout, when the
                                        // text has a height to scroll through.
                                        scrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // A null item means no load was requested, as when dialog 3 is shown again after
                // its load finished; the removal is posted so it runs after this prepare call.
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams fetch stream info once per url unless that url failed before; a
                // failed url goes straight to the empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask.Listener callback =
                                new ShoutcastInfoTask.Listener() {
                                    @Override
                                    public void onInfoLoaded(ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onInfoFailed() {
                                        // Remember the failing stream so it is not queried again.
                                        lastBadHtml = item.url;
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                };
                        // Kept in loadTask so the spinner's cancel and onDestroy can stop it.
                        ShoutcastInfoTask getInfoTask =
                                new ShoutcastInfoTask(callback);
                        loadTask = getInfoTask;
                        getInfoTask.execute(new String[] { item.url });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    break;
                }
                // Other tracks load tag data; the listener takes the tag title or the item's own
                // title, plus album, artist and year, and clears stream info.
                trackInfoItem = item;
                TrackInfoTask.Listener callback =
                        new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album,
                                                          final String artist, final String year) {
                                // Cleared on the callback's thread before the dialog swap is
                                // posted to the main thread.
                                loadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = (title != null && title.length() > 0)
                                                    ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                // Asset tracks are opened from the assets folder, prefixed with the playlist
                // folder. Example: folder "music" and url "a.mp3" give "music/a.mp3"; an empty or
                // null folder gives "a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask task =
                            new AssetTrackInfoTask(
                                    callback);
                    loadTask = task;
                    try {
                        String filename = item.url;
                        String folder = playlist.folder;
                        String path;
                        if (folder != null && !("".equals(folder))) {
                            path = folder + "/" + filename;
                        } else {
                            path = filename;
                        }
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, for example when it is stored compressed.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch (IOException ex) {
                        // On failure the dialog shows only the title and description stored with
                        // the item.
                        ex.printStackTrace();
                        loadTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show the information stored with the item itself.
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks read their tags from the url.
                    UrlTrackInfoTask task =
                            new UrlTrackInfoTask(
                                    callback);
                    loadTask = task;
                    task.execute(new String[] {item.url});
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries matching the effective modes before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            // Check the correct item
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Anything but SEQUENTIAL checks the shuffle-on entry.
                MenuItem menuItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            // Check the correct item
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int menuId = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Maps each repeat mode to its submenu entry; no case matched leaves menuId 0.
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play, pause and stop send intents to the bound service; previous and next go to the service
     * only while it plays this list, otherwise they just move the local selection.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            // The service gets this playlist and starts the playlist's current index; with no
            // playlist index 0 is sent.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex =
                            (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.bravenix.pop.rezare.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.bravenix.pop.rezare.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // Not playing this list: only the local current index moves and the list redraws,
                // nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes with a toast for each.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the label's visibility, with timeLabelVisible holding the state to
            // apply next.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Reads the service position once per run and repeats each second while playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // For -1, setProgress(-1) is clamped to 0 by ProgressBar and the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update the seek bar again in one second.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Keys in the per-activity preferences written by saveListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Holds the shuffle mode name in the shared player preferences.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Holds the repeat mode name in the shared player preferences.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Name of the preferences file that getPlayerPrefs opens.
     */
    private static final String AUDIO_ACTIVITY_PREFS_KEY = "com.bravenix.pop.rezare.AudioActivity";
    /**
     * Saved-state key for the item whose info load was still running.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    // The stream whose status page could not be read, so it is not queried again.
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Saved-state key for progressPending.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    /**
     * Saved-state key for playlistExpandable.
     */
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Saved-state key for the title text.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created in each onStart and cancelled in onStop.
     */
    private Audio569167.PlaylistCacheTask cacheTask;
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Texts shown by dialog 2; saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info load is in progress; onPrepareDialog for dialog 3 reads it.
     */
    AudioItem trackInfoItem;
    /**
     * Dialog scroll offset, saved on recreation and reset to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Running info task; cancelled by the spinner's cancel and onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * Written from the ShoutcastInfoTask listener; volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;
    /**
     * Reset to false in onCreate; read by updatePlaylistView and onServiceConnected.
     */
    private boolean playFirstPending;
    /**
     * Decides whether the refresh menu item is kept; saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the refresh item existed.
     */
    private boolean progressPending;
    private AudioCache audioCache;
    /**
     * True while dialog 2 is open; onPrepareDialog fills it only when set.
     */
    boolean showingTrackInfo;

    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private Playlist playlist;
    /**
     * Keeps this start value until applyColors finds a toolbar theme colour or
     * onToolbarSwatchReady supplies one.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean playlistBound = false;
    /**
     * Set when bindService is called, so onStart does not bind twice before the connection
     * arrives.
     */
    private boolean bindRequested = false;
    private View trackInfoView;
    /**
     * Flags deciding which context menu entries appear and which actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Shows share as an action bar button; otherwise the item is removed.
     */
    private boolean shareInActionBar = true;
    /**
     * Visibility the blinker applies next.
     */
    private boolean timeLabelVisible = false;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Reused by showToast.
     */
    private Toast toast = null;

    /**
     * -1 means no sound request is pending; otherwise 1, 2 or 3.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code matched in onActivityResult after the system settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private int displayRotation = -1;
    /**
     * From the AutoPlayTrack start extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds AudioService and AudioCacheService, starts a new cache task, registers the three
     * receivers on the broadcast manager created in onCreate, and refreshes the player UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        // bindRequested covers the gap before onServiceConnected, so repeated onStart calls do not
        // bind twice.
        if (!playlistBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.bravenix.pop.rezare.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.bravenix.pop.rezare.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return tells whether binding started; storing it keeps onStop from
            // unbinding a connection that never began.
            cacheServiceBound = bindService(new Intent("com.bravenix.pop.rezare.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A new task each time, since an AsyncTask can be executed only once.
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
        // Receivers are null only on first start or after onStop unregistered them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.pop.rezare.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.pop.rezare.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.pop.rezare.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.pop.rezare.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.pop.rezare.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.pop.rezare.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.pop.rezare.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.pop.rezare.Audio569167.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        // Shows the reset state until onServiceConnected refreshes again.
        updateNowPlayingUi();
    }

    /**
     * trackInfoItem is saved only while a load is running; the scroll offset is read from the open
     * dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate treats a saved item as a load to resume.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Store the list scroll position, the player state, and the current track.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only expandable playlists are saved; isSaving avoids issuing a second save.
        if (playlistExpandable && !Audio569167_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet.
        if (playlistBound || bindRequested) {
            unbindService(playlistConnection);
            playlistBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulled so later code looks up fresh views and AudioServiceReceiver drops position
        // updates meanwhile.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, restores track info state, then builds or
     * requests the playlist, sets the volume stream, loads an ad and applies colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio569167_activity_title);

        // The controls come from a ViewStub; if inflation yields nothing the stub is hidden.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as the inflated id, the inflated root keeps the id from its own
            // layout.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are wired to onClick; any missing view is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with adapter contents.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes.
        if (activityIndex == -1) {
            // Entries are class names relative to getPackageName(). With package
            // com.bravenix.pop.rezare, an entry Audio569167 matches this class. If no entry matches,
            // activityIndex stays -1.
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            // Compared with the full class name, e.g. package plus Audio569167.
            String activityName = this.getClass().getName();
            String basePackageName = getPackageName() + ".";
            int classCount = activityClasses.length;
            for (int i = 0; i < classCount; ++i) {
                String className = basePackageName + activityClasses[i];
                if (activityName.equals(className)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean gettingTrackInfo;
        // Restores track info state; gettingTrackInfo also becomes true when an interrupted load
        // item was saved.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem =
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restored text is shown at once in the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        } else {
            gettingTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the start intent has no AutoPlayTrack extra.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;
        // If the manager is not already loading, decide here: an expandable playlist is requested
        // from the manager, otherwise it is built from resources at once.
        if (!Audio569167_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Expandable playlists get the refresh menu item.
                needRefreshAction = true;
                // Always get the latest playlist while track info is being shown.
                loadPlaylistIfStale(
                        (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Built from the four parallel resource arrays with the same id that
                // expandPlaylist uses.
                Playlist.Builder playlistBuilder =
                        new Playlist.Builder(this);
                playlistBuilder.id = "Audio569167/playlist_1009210_849637_569167";
                playlistBuilder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
                Resources res = getResources();
                playlistBuilder.addTracks(res.getStringArray(R.array.Audio569167_track_files),
                        res.getStringArray(R.array.Audio569167_track_titles),
                        res.getStringArray(R.array.Audio569167_track_descriptions),
                        res.getStringArray(R.array.Audio569167_track_types));
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                updatePlaylistView();
            }
        } else {
            // The playlist is being loaded, so restore the refresh state.
            if (savedInstanceState == null) {
                // The chained assignment sets both flags only on first launch; on recreation the
                // saved values stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Restores the spinner when the manager is expanding.
            if (Audio569167_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen shows.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The display's rotation is stored in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme; onToolbarSwatchReady may call again with swatch
        // colours.
        applyColors(-1);
    }

    /**
     * Cancels a running info load and drops references before the base class runs.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returning from the write settings screen resumes a pending sound only if access is now
     * granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both values are set only when requestWriteSettingsThenSet stored them and the
                // user chose OK.
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                // Access still missing, so the request is dropped.
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the sound type (1, 2 or 3); pendingTrackIndex is read before the fields
     * are cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty result array, as on a cancelled request, applies nothing.
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared whatever the result, so no request lingers.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Marks that the activity is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, refreshes the ad and reacts to the manager's stored status:
     * EXPANDED expands again, SAVED reloads if older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio569167_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A -1 background is ignored; the text colour goes to applyColors, where -1 again means the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Same array that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns false, marking this as a top-level screen for the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio569167_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
}
