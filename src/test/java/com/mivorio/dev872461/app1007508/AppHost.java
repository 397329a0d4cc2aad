package com.mivorio.dev872461.app1007508;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app under Robolectric: answers bindService with the real bound
 * services' binders and hands every started intent to the real service class.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();

    AppHost() {
        // LocalBroadcastManager keeps one instance for the process; each test starts with a new one.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
    private final Map<Class<?>, Service> services = new HashMap<>();
    // Actions of the started intents, in the order they ran.
    final List<String> started = new ArrayList<>();
    // Robolectric lists bound intents among the started ones; binding starts nothing.
    private final List<Intent> bindIntents = new ArrayList<>();

    /**
     * The one running instance of a (non-intent) service, created on first use and bindable.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            ServiceController<T> controller = Robolectric.buildService(type).create();
            service = controller.get();
            services.put(type, service);
            // Each screen binds with the service's class, and the audio screen with its START action.
            ComponentName component = new ComponentName(app, type);
            for (Intent bind : new Intent[]{new Intent().setComponent(component),
                    new Intent(AudioService.ACTION_START).setComponent(component)}) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
                bindIntents.add(bind);
            }
        }
        return (T) service;
    }

    /**
     * Runs what the main thread has queued and every service started meanwhile, until both are
     * done.
     */
    void settle() throws Exception {
        int startId = 1;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (isBind(intent)) {
                continue;
            }
            started.add(intent.getAction());
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                runIntentService(type.asSubclass(IntentService.class), intent);
            } else {
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, startId++);
            }
        }
    }

    /**
     * The local broadcasts of these actions (category DEFAULT) from now on, as they arrive.
     */
    List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Opens the audio screen as its launcher intent does, with AudioService bound, and settles
     * its playlist.
     */
    org.robolectric.android.controller.ActivityController<Audio567507> launchAudio(Intent extras) throws Exception {
        service(AudioService.class);
        service(AudioCacheService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio567507.class.getName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        org.robolectric.android.controller.ActivityController<Audio567507> controller =
                Robolectric.buildActivity(Audio567507.class, launch).setup();
        settle();
        return controller;
    }

    /**
     * Saves the audio screen's list with these tracks, as its next start loads it.
     */
    void saveScreenList(AudioItem... items) throws java.io.IOException {
        Playlist saved = new Playlist("com.mivorio.dev872461.app1007508.Audio567507:Audio567507/playlist_2", null,
                java.util.Arrays.asList(items));
        saved.folder = "Audio567507/playlist_2";
        new Playlist.PlaylistLoader(saved).save(app, "Audio567507_playlist.json");
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    static <T extends IntentService> T runIntentService(Class<T> type, Intent intent) {
        IntentServiceController<T> controller = Robolectric.buildIntentService(type, intent).create();
        controller.handleIntent().destroy();
        return controller.get();
    }
}
