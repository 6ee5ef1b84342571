package com.bravenix.pop.rezare;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Does the host's part for the app under Robolectric, as Android would: it creates each service
 * that the app starts or binds (the real classes), hands it its intents and its binder, and runs
 * the main looper until nothing is left to do. It also registers the app's asset tracks with the
 * media shadows, with the length and tags read from the files, as a device would play them.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Host() throws IOException {
        // Each test is a new process for the app: no static state is left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Audio569167_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Asset descriptors all point into the app's package, so their offset tells them apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : app.getResources().getStringArray(R.array.Audio569167_track_files)) {
            registerAsset(file);
        }
        bindable(AudioService.class, "com.bravenix.pop.rezare.audio.action.START",
                "com.bravenix.pop.rezare.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.bravenix.pop.rezare.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            ComponentName name = intent.getComponent();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name).onBind(intent));
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(app, type));
    }

    private Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, with extras where given. */
    @SuppressWarnings("unchecked")
    <A extends Activity> ActivityController<A> launch(Intent extras) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /**
     * Hands each started service its intent and runs the main looper, until the intent services
     * have handled their requests, the background tasks have finished and nothing is left to post.
     */
    void idle() {
        idleUntil(() -> false);
    }

    /** As {@link #idle()}, but returns as soon as the condition holds. */
    void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 8 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Service service = service(intent.getComponent());
                ShadowService shadow = shadowOf(service);
                int stopSelfId = shadow.getStopSelfId();
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
                    // stopSelf() while it started: Android destroys it at once.
                    services.values().remove(service);
                    service.onDestroy();
                }
                quiet = 0;
                continue;
            }
            boolean busy = false;
            for (Service service : services.values().toArray(new Service[0])) {
                if (!(service instanceof IntentService)) {
                    continue;
                }
                if (Integer.valueOf(shadowOf(service).getStopSelfId()).equals(lastStartIds.get(service))) {
                    // Stopped after its last request, so Android destroys it.
                    services.values().remove(service);
                    service.onDestroy();
                } else if (lastStartIds.containsKey(service)) {
                    busy = true;
                }
            }
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private void registerAsset(String file) throws IOException {
        AssetFileDescriptor descriptor = app.getAssets().openFd(file);
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
        ByteBuffer ogg;
        try (InputStream in = app.getAssets().open(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            ogg = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        }
        String text = new String(ogg.array(), StandardCharsets.ISO_8859_1);
        // Vorbis identification header: the sample rate; the last page: the sample count.
        int rate = ogg.getInt(text.indexOf("\u0001vorbis") + 12);
        long samples = ogg.getLong(text.lastIndexOf("OggS") + 6);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (samples * 1000 / rate), 0));
        // Vorbis comment header: vendor string, then KEY=value comments.
        int position = text.indexOf("\u0003vorbis") + 7;
        position += 4 + ogg.getInt(position);
        int count = ogg.getInt(position);
        position += 4;
        Map<String, Integer> keys = new HashMap<>();
        keys.put("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE);
        keys.put("ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        keys.put("ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        keys.put("DATE", MediaMetadataRetriever.METADATA_KEY_YEAR);
        for (int i = 0; i < count; ++i) {
            int length = ogg.getInt(position);
            String[] comment = new String(ogg.array(), position + 4, length, StandardCharsets.UTF_8).split("=", 2);
            position += 4 + length;
            if (keys.containsKey(comment[0])) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys.get(comment[0]), comment[1]);
            }
        }
    }

    /**
     * Robolectric keeps managed dialogs apart from Android's own: this shadow, registered for all
     * tests in robolectric.properties, hands them back to Activity, so they are prepared on each
     * show and saved and restored with the activity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Managed {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Managed.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Managed.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Managed.class, realActivity).removeDialog(id);
        }
    }
}
