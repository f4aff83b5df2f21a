/*
 * Stands in for the Android host around the app's services in Robolectric tests. The constructor
 * wipes static state, routes AsyncTask work through a counted thread pool and creates both
 * services up front so that binds get their binders. After each action, tests call settle. It
 * repeatedly idles the main looper, feeds queued start intents to the one instance of their
 * service, and idles each IntentService's worker looper. It stops when three rounds in a row find
 * nothing to do. A Host must be built before any activity, so that the cleared state and
 * registered binders are in place.
 */
package com.selberia.radioPianoRock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part of Android that Robolectric leaves out, and no more: creates each service
 * once, hands its binder to binds, passes each started intent to its onStartCommand, and waits
 * until the main looper, the services' worker threads and the AsyncTasks are all quiet.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class name, created on first use and reused for every later start
     * or bind.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * AsyncTask runnables handed to the pool and not yet finished; settle treats the host as busy
     * while this is above zero.
     */
    private final AtomicInteger tasksInFlight = new AtomicInteger();
    /**
     * A cached pool adds threads as needed, so one task never queues behind another.
     */
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    /** Robolectric lists bind intents among the started ones; a bind starts nothing. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Last start id handed to onStartCommand; it is pre-incremented, so the first delivered start
     * gets 1.
     */
    private int startId;

    Host() {
        // Static state outlives a test in Robolectric's sandbox: a new host starts as a new process.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheRegistry");
        // Also drops the list the playlist manager holds in a static, for the same reason.
        Radio169666_PlaylistManager.setLoadedPlaylist(null);
        // The counter rises before the runnable is queued, so settle never sees zero between
        // submission and start. It falls in finally, so a task that throws still counts as done.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> {
            tasksInFlight.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    runnable.run();
                } finally {
                    tasksInFlight.decrementAndGet();
                }
            });
        });
        // Creating the services here, after the statics are cleared, means their onCreate sees
        // fresh process state.
        bindable(AudioService.class, "com.selberia.radioPianoRock.audio.action.START");
        bindable(AudioCacheService.class, null);
    }

    /** Binds with this action reach the one instance of the service. */
    private void bindable(Class<? extends Service> type, String action) {
        // Started intents are later matched against this one by filterEquals, which compares
        // action, data, type, class and categories but ignores extras.
        Intent intent = new Intent(action, null, app, type);
        // onBind runs once here, so every bind for this intent returns that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type.getName()).onBind(intent));
        bindIntents.add(new Intent.FilterComparison(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) service(type.getName());
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                // create() runs onCreate once per class; a class name that cannot be loaded is
                // rethrown unchecked.
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Delivers every started intent and waits until nothing is left to do (at most 20 s). */
    void settle() {
        // Work that never calms down ends the loop after 20 s without an error; the caller's
        // asserts then see whatever state was reached.
        long deadline = System.currentTimeMillis() + 20_000;
        int quietRounds = 0;
        // Needs three quiet rounds in a row. With the 20 ms pause after each quiet round, about 60
        // ms pass with no new work before settle returns, and anything another thread posts in
        // that gap resets the count.
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each call removes one intent from Robolectric's started list, so each start is
            // delivered only once; a popped bind intent still marks the round busy.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                }
                busy = true;
            }
            // Services created while delivering starts above are already in the map by this point.
            for (Service service : services.values()) {
                Looper looper = workerLooper(service);
                if (looper != null && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // Pool tasks still running may post to the main looper later, and may already have
            // posted, so either case keeps the round busy.
            if (tasksInFlight.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
            }
            if (busy) {
                quietRounds = 0;
            } else {
                quietRounds++;
            }
            // Busy rounds recheck after 5 ms; quiet ones wait 20 ms to give other threads time to
            // show new work.
            sleep(busy ? 5 : 20);
        }
        // Runs whatever was posted to the main looper during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The worker thread's looper of an IntentService, or null for another service. */
    static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            // Reads IntentService's private worker looper by reflection; a missing field surfaces
            // as IllegalStateException.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because the field is static; the value written is null.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, and the caller carries on as if
            // the sleep had ended.
            Thread.currentThread().interrupt();
        }
    }
}
