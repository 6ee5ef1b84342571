/*
 * Robolectric tests that pick a track from the activity's context menu and check that it becomes
 * the default ringtone, notification or alarm sound. Each check compares the bytes behind the
 * system's default URI with the bundled asset. A test first sets the write-settings app op, then
 * calls select, where the group id is the action (1 ringtone, 2 notification, 3 alarm) and the
 * item id is the track index. It answers any storage request through answerStorage, in the order
 * the activity starts those requests, because answerStorage takes the next pending request and
 * checks its code.
 */
package com.bravenix.pop.rezare;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification sound or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

    /**
     * The same array is granted to the app and echoed in the result extras, so permission names
     * and results line up by index.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Host host;
    private Audio569167 activity;

    @Before
    public void launch() throws Exception {
        host = new Host();
        // Storage is mounted before every launch, so only the test that removes it reaches the
        // missing-storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.<Audio569167>launch(null).get();
    }

    private void select(int action, int index) {
        // Calls onContextItemSelected directly with a built item rather than inflating a menu;
        // idling afterwards lets dialogs, toasts and started activities appear before the caller
        // looks for them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(action);
        activity.onContextItemSelected(item);
        host.idle();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED means a refused write-settings permission; the first test flips this
        // between the prompt and the settings screen's result.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user's answer to the storage permission request, handed back as Android does. */
    private void answerStorage(int requestCode, int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request code matches the menu action in these tests: select(2, 0) must be followed
        // by answerStorage(2, ...), or this assertion fails.
        assertEquals(requestCode, request.requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is made before the result is delivered, so permission checks inside the
            // callback already see it; a denial grants nothing.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // These extra names are the ones the platform's permission screen returns, so the activity
        // gets the names and results through its permission callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        host.idle();
    }

    private byte[] soundBytes(int type) throws Exception {
        return readAll(activity.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(activity, type)));
    }

    private byte[] assetBytes(String name) throws Exception {
        return readAll(activity.getAssets().open(name));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // Reading stops when read returns -1, and the finally block closes the stream even if a
        // read throws.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    @Test
    public void aRingtoneIsSetAfterTheUserAllowsSettingsAndStorage() throws Exception {
        // Settings start out refused, so the activity first asks through a dialog whose positive
        // button opens the system write-settings screen.
        allowWriteSettings(false);
        select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowing the op before delivering the screen's result lets the activity move on to the
        // storage request, which carries code 1.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answerStorage(1, PackageManager.PERMISSION_GRANTED);

        // Track index 1 is expected to be harbor.ogg, titled Harbor Bells.
        assertArrayEquals(assetBytes("harbor.ogg"), soundBytes(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Harbor Bells is now your ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationAndAlarmSoundsAreSetWhenStorageIsGrantedAndNotWhenRefused() throws Exception {
        allowWriteSettings(true);
        select(2, 0);
        answerStorage(2, PackageManager.PERMISSION_DENIED);
        // A refused storage request must leave no notification default at all.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        select(2, 0);
        answerStorage(2, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(assetBytes("sunrise.ogg"), soundBytes(RingtoneManager.TYPE_NOTIFICATION));

        // There is no storage answer here: the grant from the previous step still holds, so the
        // alarm is expected to be set at once.
        select(3, 3);
        assertArrayEquals(assetBytes("night.ogg"), soundBytes(RingtoneManager.TYPE_ALARM));
        assertEquals("Night Pulse is now your alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRingtoneNeedsAPhoneAndStorage() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, the ringtone is expected to be refused with a toast, even though
        // settings and storage are both granted.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Removing storage must make the notification path fail before anything is written, which
        // the null default confirms.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals("No external storage to save the notification sound to.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
