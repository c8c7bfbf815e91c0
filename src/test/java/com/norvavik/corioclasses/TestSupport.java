/*
 * Shared helpers for the Robolectric tests. reset clears static singletons through reflection, so
 * each test builds them again against its own application. idleUntil and cacheSubject let a test
 * wait for work that the app finishes off the main thread and reports back through the main
 * looper. reset has to run before any activity in a test touches these singletons.
 */
package com.norvavik.corioclasses;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Resets the process-wide singletons between tests and runs the main looper while the app's own
 * threads work.
 */
class TestSupport {

    /**
     * Fresh cache, database (the sample data again) and Glide with its disk cache for the new
     * test's context.
     */
    static void reset() throws Exception {
        // Each call finds a field by its name. If that field is renamed in Cache, in the database
        // or in Glide, getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        clear(Cache.class, "sInstance", null);
        clear(FirebaseDatabase.class, "sInstance", null);
        clear(Glide.class, "glide", null);
        clear(DiskLruCacheWrapper.class, "wrapper", null);
        // applicationManager is an instance field, so the owner passed here is the
        // RequestManagerRetriever singleton instead of null, as used for the static fields above.
        clear(RequestManagerRetriever.class, "applicationManager", RequestManagerRetriever.get());
    }

    private static void clear(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        // Lets private fields be written. A null owner works only for static fields.
        field.setAccessible(true);
        field.set(owner, null);
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once.
        // The deadline is checked only between calls, so a condition that blocks is not cut short.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The short real sleep lets the app's worker threads run and post their results, which
            // the next idle() then delivers.
            Thread.sleep(5);
        }
    }

    /** Caches the sample subject through the given Cache, as the screens do. */
    static void cacheSubject(Cache cache) throws Exception {
        cacheSubject(cache, App.sSubjectId);
    }

    /** Caches the subject through the given Cache and waits for its callback. */
    static void cacheSubject(Cache cache, String subjectId) throws Exception {
        // A one-element array lets the lambda set a flag that the wait below can read, since a
        // lambda can only capture effectively final locals.
        final boolean[] done = {false};
        cache.cacheSubject(RuntimeEnvironment.getApplication(), subjectId, () -> done[0] = true);
        idleUntil(() -> done[0]);
    }
}
