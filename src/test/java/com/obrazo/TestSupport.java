package com.obrazo;

import android.os.Looper;

import com.obrazo.backend.Backend;
import com.obrazo.sdk.database.SDKRoomDatabase;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.workers.TrackingManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend stand-in the app is pointed at, a fresh SDK state per test,
 * and running blocking SDK work off the main thread while the main looper delivers callbacks,
 * its clock moving on as the work waits.
 */
public final class TestSupport {
    private static Backend backend;

    private TestSupport() {
    }

    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start();
            System.setProperty(UrlProvider.BACKEND_PROPERTY, backend.url());
        }
        return backend;
    }

    /** Forgets the SDK's process-wide singletons, as a new process would. */
    public static void freshSdk() throws Exception {
        SDKRoomDatabase database = (SDKRoomDatabase) staticField(SDKRoomDatabase.class, "instance").get(null);
        if (database != null) database.close();
        staticField(SDKRoomDatabase.class, "instance").set(null, null);
        staticField(PreferencesManager.class, "instance").set(null, null);
        staticField(SettingsManager.class, "instance").set(null, null);
        TrackingManager.init(RuntimeEnvironment.getApplication());
    }

    public static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the work on its own thread, idling the main looper until it ends. */
    public static void offMain(Runnable work) throws Exception {
        Thread thread = new Thread(work);
        thread.start();
        long end = System.currentTimeMillis() + 60000;
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            thread.join(10);
        }
        if (thread.isAlive()) throw new AssertionError("work did not finish");
    }

    /** Waits until the condition holds, idling the main looper meanwhile. */
    public static void await(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
