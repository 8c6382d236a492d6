/*
 * Runs as a single Robolectric test that drives the app end to end. Each step waits for a screen
 * to appear, records it with show, then acts on it to reach the next, so the steps follow the
 * order in which the app presents its screens. Nothing is asserted: a screen that never appears
 * fails through the timeout in TestSupport.await.
 */
package com.obrazo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.obrazo.backend.Backend;
import com.obrazo.ping.PingActivity;
import com.obrazo.ui.activities.MainActivity;
import com.obrazo.ui.dialogs.OnboardingDialog;
import com.obrazo.ui.fragments.PrivacyPolicyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see the README): starts the backend stand-in, opens the app's launcher
 * activities under Robolectric against it, goes through the consent and onboarding to the ranking
 * and reviews tabs, and prints what each screen shows, saving a screenshot of each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = TestSupport.backend();
        System.out.println("Backend stand-in at " + backend.url());
        // This comes after backend(), so the backend's URL property is already set when freshSdk
        // initialises the SDK.
        TestSupport.freshSdk();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment consent = TestSupport.dialog(main, PrivacyPolicyFragment.class);
        show("consent", consent.getDialog().getWindow().getDecorView());
        consent.getView().findViewById(R.id.accept).performClick();

        DialogFragment onboarding = TestSupport.dialog(main, OnboardingDialog.class);
        show("onboarding", onboarding.getDialog().getWindow().getDecorView());
        // Skip and then finish close the onboarding. Each grant below waits until the activity has
        // asked for that permission, and hands the result back before the next wait begins.
        onboarding.getView().findViewById(R.id.button_skip).performClick();
        onboarding.getView().findViewById(R.id.button_finish).performClick();
        TestSupport.grantRequested(main, android.Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.grantRequested(main, android.Manifest.permission.READ_PHONE_STATE);

        View content = main.findViewById(android.R.id.content);
        // The ranking is recorded only once content_view exists and has at least one child.
        TestSupport.await(() -> main.findViewById(R.id.content_view) != null
                && ((android.view.ViewGroup) main.findViewById(R.id.content_view)).getChildCount() > 0);
        show("ranking", content);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Switches to the second page without smooth scrolling, so no scroll animation has to be
        // idled through before the text check.
        pager.setCurrentItem(1, false);
        TestSupport.await(() -> TestSupport.withText(content, "Nusantara Cell") != null);
        show("reviews", content);

        // A separate activity, built after the main flow so that it runs against the same backend
        // and SDK state.
        PingActivity ping = Robolectric.buildActivity(PingActivity.class).setup().get();
        TestSupport.await(() -> TestSupport.withText(ping.findViewById(android.R.id.content), "Arena Legends") != null);
        show("game ping", ping.findViewById(android.R.id.content));
        backend.stop();
    }


    private static void show(String screen, View view) throws Exception {
        System.out.println("== " + screen + " ==");
        System.out.print(TestSupport.describe(view));
        View root = view.getRootView();
        // An unmeasured root has zero size, and Bitmap.createBitmap rejects zero dimensions, so in
        // that case only the text description is printed.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The class-level native graphics mode is what lets this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // Spaces become underscores, so "game ping" is saved as game_ping.png under
        // target/screenshots, relative to the working directory.
        File file = new File("target/screenshots", screen.replace(' ', '_') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + file + ")");
    }
}
