/*
 * Handles each intent on IntentService's worker thread. It reads the track, its asset folder and
 * the ringtone type from extras, and picks the shared directory, media store flag and label for
 * that type. It then inserts a media store row, copies the track's bytes into it and sets the row
 * as the system default for that type. Success or failure is toasted on the main thread and
 * broadcast locally as RINGTONE_SET or ERROR. Any IOException or RuntimeException, such as a
 * missing track extra, ends in ERROR.
 */
package com.bravenix.pop.rezare;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared folder for ringtones, notification sounds or alarms, registers
 * it with the media store as that kind of sound and makes it the default one.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.bravenix.pop.rezare.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.bravenix.pop.rezare.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra means ringtone, and the final else also sends any value other than
        // notification or alarm there.
        int type = intent.getIntExtra("com.bravenix.pop.rezare.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String directory;
            int typeName;
            String column;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeName = R.string.notification_sound;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                typeName = R.string.alarm_sound;
                column = MediaStore.Audio.Media.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                typeName = R.string.ringtone;
                column = MediaStore.Audio.Media.IS_RINGTONE;
            }
            // The display name is the last path segment of the url: "tracks/bell.mp3" gives
            // "bell.mp3", whose extension "mp3" is looked up for a MIME type.
            String name = new File(item.url).getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // The flag column marks the kind of sound, and IS_MUSIC false keeps the copy out of
            // music lists.
            values.put(column, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri collection;
            // From Q on, RELATIVE_PATH tells the media store where to create the file itself.
            // Before Q, the code makes the directory and gives the absolute target path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The directory must exist before the path is stored, so a failed mkdirs stops
                // with an IOException.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                File target = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                collection = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(collection, values);
            // A null uri means the row was not created, and there is nothing to write into.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Assets are opened relative to the folder when one is given: folder "sounds" and url
            // "a.mp3" open "sounds/a.mp3". Other tracks treat the url as a file path.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new FileInputStream(item.url);
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                // Copies 8 KB at a time until read returns -1 at the end of the track.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            // Without permission to write system settings this throws a SecurityException, which
            // the catch turns into an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            toast(getString(R.string.sound_set, item.title, getString(typeName)));
            result.setAction("com.bravenix.pop.rezare.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            toast(e.getMessage());
            result.setAction("com.bravenix.pop.rezare.SetRingtoneService.ERROR");
        }
        // Sent on both paths, so a listener always hears either RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void toast(final String message) {
        // onHandleIntent runs on a worker thread with no Looper, so the toast is posted to the
        // main looper to be shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
