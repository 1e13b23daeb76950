package com.calrelor.suarapengusirtikusdannyamuk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the system's part that Robolectric leaves out: it mounts external storage, hands each
 * started service intent to the one running instance of that service class (created on its first
 * start), connects bindings, and runs the loopers and AsyncTasks until the app is idle.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private int startId;

    AndroidHost() throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Statics outlive a test in Robolectric's class loader: each test starts a fresh process.
        final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Audio488610_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(Audio488610.CACHE_FILENAME, null);
    }

    /**
     * The running instance of the class, created on first use. A binder that it gives is what a
     * bindService to it connects.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<T> controller = (ServiceController<T>) services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            final Intent bind = new Intent(app, cls);
            final IBinder binder = controller.get().onBind(bind);
            if (binder != null) {
                bindIntents.add(new Intent.FilterComparison(bind));
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), binder);
            }
        }
        return controller.get();
    }

    /**
     * Starts the app as the launcher does, with its bound service ready to connect.
     */
    ActivityController<Audio488610> launch() {
        service(AudioCacheService.class);
        final ActivityController<Audio488610> activity = Robolectric.buildActivity(Audio488610.class).setup();
        settle();
        return activity;
    }

    void start(Intent intent) {
        app.startService(intent);
        settle();
    }

    private static boolean asyncTasksRunning() {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    void settle() {
        for (int round = 0; round < 2000; round++) {
            boolean busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Robolectric records a bindService among the started services.
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    final Class<? extends Service> cls;
                    try {
                        cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    service(cls);
                    services.get(cls).withIntent(intent).startCommand(0, ++startId);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (asyncTasksRunning()) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("the app did not become idle");
    }
}
