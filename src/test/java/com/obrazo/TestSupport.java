/*
 * Every helper runs on the test thread and keeps Robolectric's paused main looper moving by idling
 * it in small steps. This way, work the app posts there, including delayed posts, runs while the
 * test waits. Tests call backend first, then freshSdk, then the screens or workers under test.
 * await, dialog and grantRequested block until the app reaches a state, and describe and withText
 * read the view tree.
 */
package com.obrazo;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obrazo.backend.Backend;
import com.obrazo.sdk.database.SDKRoomDatabase;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.workers.BaseMetricsWorker;
import com.obrazo.sdk.workers.TrackingManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend stand-in the app is pointed at, a fresh SDK state per test,
 * and running blocking SDK work off the main thread while the main looper delivers callbacks,
 * its clock moving on as the work waits.
 */
public final class TestSupport {
    /**
     * Started once per JVM and shared by every test; only its data is reset between tests.
     */
    private static Backend backend;

    private TestSupport() {
    }

    /** The stand-in, holding only its seed data, so no test sees what another posted. */
    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start();
            // The property named by UrlProvider.BACKEND_PROPERTY is set only on first start,
            // because the same backend keeps running afterwards.
            System.setProperty(UrlProvider.BACKEND_PROPERTY, backend.url());
        }
        // The reset runs even on the first call, so every caller starts from the same data.
        backend.reset();
        return backend;
    }

    /** Forgets the SDK's process-wide singletons, as a new process would. */
    public static void freshSdk() throws Exception {
        // A start that an earlier test queued ends first, so that it neither schedules measurements
        // nor writes its settings time into this test's state.
        ((ExecutorService) staticField(TrackingManager.class, "starter").get(null)).submit(() -> { }).get(60, TimeUnit.SECONDS);
        // A tracking schedule left by an earlier test would go on measuring beside this one.
        if (TrackingManager.getContext() != null) TrackingManager.stopTracking(TrackingManager.getContext());
        // This test's context comes first, so that what an earlier test's threads open from here
        // on is this test's.
        staticField(TrackingManager.class, "context").set(null, RuntimeEnvironment.getApplication());
        // The open database is closed before its reference is dropped, so its connection doesn't
        // stay open behind the next instance.
        SDKRoomDatabase database = (SDKRoomDatabase) staticField(SDKRoomDatabase.class, "instance").get(null);
        if (database != null) database.close();
        staticField(SDKRoomDatabase.class, "instance").set(null, null);
        staticField(PreferencesManager.class, "instance").set(null, null);
        staticField(SettingsManager.class, "instance").set(null, null);
        staticField(FirstLaunch.class, "instance").set(null, null);
        // Dropping the default EventBus keeps subscribers registered by an earlier test from
        // receiving this test's events.
        staticField(EventBus.class, "defaultInstance").set(null, null);
        staticField(ApiClient.class, "apiService").set(null, null);
        BaseMetricsWorker.isAppOpen = false;
        // Initialised last, once every static it might read has been cleared and the context
        // replaced.
        TrackingManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones, and
     * throws NoSuchFieldException when the name doesn't match. setAccessible lets the private
     * statics above be read and written.
     */
    public static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the work on its own thread, idling the main looper until it ends. */
    public static void offMain(Runnable work) throws Exception {
        Thread thread = new Thread(work);
        thread.start();
        // The limit is 60 seconds of real time. Each round advances the looper's clock by 10 ms
        // and then waits up to 10 ms for the thread, so timed callbacks the work is waiting on get
        // delivered.
        long end = System.currentTimeMillis() + 60000;
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            thread.join(10);
        }
        // An exception thrown by the work ends its thread without reaching this method, so callers
        // check the outcome afterwards.
        if (thread.isAlive()) throw new AssertionError("work did not finish");
    }

    /** Waits until the activity asks for the permission, grants what it asked and hands it the result. */
    public static void grantRequested(Activity activity, String permission) throws Exception {
        // Only the most recent request is checked, and it must include this permission. A single
        // request for several permissions satisfies the wait for each of them.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null
                && Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(permission));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting on the application's shadow makes later permission checks pass, while the call
        // below tells the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reports as granted. Robolectric does not deliver this result
        // itself, hence the direct call.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Waits until the activity shows a dialog of the type (the app shows both under one tag). */
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) throws Exception {
        // The search is repeated after the wait, because await returns no value.
        TestSupport.await(() -> shown(activity, type) != null);
        return shown(activity, type);
    }

    private static <T extends DialogFragment> T shown(FragmentActivity activity, Class<T> type) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Being resumed with a non-null dialog means the fragment has been shown, not just
            // added. The first such fragment of the type is returned.
            if (type.isInstance(fragment) && fragment.isResumed() && ((DialogFragment) fragment).getDialog() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Every shown text under the view, one per line, indented by depth. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses are listed with their labels. Empty or missing
        // text adds no line.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && text.length() > 0) {
            // Indentation is two spaces per level, so a TextView two levels below the starting
            // view prints with four leading spaces.
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), depth + 1, out);
            }
        }
    }

    /** The first visible view with the text, or null. */
    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches the whole text exactly, not a substring. The search goes depth first in child
        // order, so the earliest match in layout order is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the condition holds, idling the main looper meanwhile. */
    public static void await(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // The condition is checked before any waiting, so one that already holds returns at once.
        // Otherwise each round idles 10 ms of looper time and sleeps 10 ms of real time, so
        // background threads can make progress.
        while (!condition.getAsBoolean()) {
            // Throws only after 60 real seconds, on the round that finds the condition still
            // false.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
