package com.velverix.skibidi.rusian.musica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test host: does what the device does for the app under Robolectric. It decodes media (every
 * source plays for three seconds unless marked bad), connects the bound services, and runs the
 * services the app starts: an IntentService once per intent, any other service as one instance.
 */
final class Host {

    static final String P = "com.velverix.skibidi.rusian.musica.";

    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private static final Set<DataSource> badSources = new HashSet<DataSource>();
    private static final List<Intent> bindIntents = new ArrayList<Intent>();
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets up the host for one test: media decoding and the two bound services. */
    static void start() throws Exception {
        services.clear();
        badSources.clear();
        bindIntents.clear();
        // A new test is a new process: forget the registered cache maps and, as LocalBroadcastManager
        // is a process-wide singleton, the receivers of the screens and services left open
        for (String name : new String[] {"audio_cache.dat", "Audio476717_cache.dat", "Audio476724_cache.dat",
                "Audio476728_cache.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return badSources.contains(source) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        bindable(new Intent(P + "audio.action.START", null, app(), AudioService.class));
        bindable(new Intent(app(), AudioCacheService.class));
    }

    /** Lays the screen's window out at 480 x height pixels and returns its track list. */
    static RecyclerView list(Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** A source the player can't open (setDataSource throws). */
    static void badSource(String uri) {
        badSources.add(DataSource.toDataSource(uri));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        T service = (T) services.get(cls);
        if (service == null) {
            service = Robolectric.setupService(cls);
            services.put(cls, service);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private static void bindable(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        bindIntents.add(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(cls).onBind(intent));
    }

    /** Idles the main looper and runs started services until nothing is left to do. */
    static void pump() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Pumps until the condition holds, for work that runs on background threads. */
    static void pumpUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void run(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return; // Robolectric lists a bind among the started services
            }
        }
        Class cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        } else {
            service(cls).onStartCommand(intent, 0, ++startId);
        }
    }
}
