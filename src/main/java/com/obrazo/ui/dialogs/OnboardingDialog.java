/*
 * A non-cancelable onboarding dialog that pages through six pages in a ViewPager. It blends the
 * pager background between per-page colors during a swipe, moves a circle indicator and swaps the
 * Next button for Finish on the last page. onViewCreated wires the views, builds the pages, the
 * adapter and the color array, and registers the fragment as its own page-change listener, so
 * onPageScrolled and onPageSelected depend on pagerAdapter and backgroundColors set there.
 * Finishing logs an analytics event, dismisses the dialog and notifies the host, which onAttach
 * stores as the OnFinishListener.
 */
package com.obrazo.ui.dialogs;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.ui.onboarder.OnboarderPage;
import com.obrazo.ui.onboarder.OnboarderPagerAdapter;
import com.obrazo.ui.onboarder.utils.ColorsArrayBuilder;
import com.obrazo.ui.onboarder.views.CircleIndicatorView;

import java.util.Arrays;
import java.util.List;

public class OnboardingDialog extends DialogFragment implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private OnboarderPagerAdapter pagerAdapter;
    private Button nextButton;
    private Button skipButton;
    private Button finishButton;
    private View divider;

    private CircleIndicatorView indicator;

    /**
     * Interpolates between two ARGB colors for a fraction from 0 to 1; created in onViewCreated
     * and used by onPageScrolled.
     */
    private ArgbEvaluator colorEvaluator;
    /**
     * One resolved color per page, in page order, built from the same list given to the adapter,
     * so index i matches page i.
     */
    private Integer[] backgroundColors;

    private OnFinishListener finishListener;

    /**
     * Needs the fragment to still be attached, because getActivity() is dereferenced. The dialog
     * is dismissed before the host is told, so the host's onFinish runs after dismissal was
     * requested.
     */
    private void finishOnboarding(View view) {
        ((App) getActivity().getApplication()).getAnalytics().log("onboarding_finished_event");
        dismiss();
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFinishListener; if it doesn't, this cast throws
        // ClassCastException when the dialog attaches.
        finishListener = (OnFinishListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog title area; theme 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Color change only if the model is not the last available
        if (position < (pagerAdapter.getCount() - 1) && position < (backgroundColors.length - 1)) {
            // positionOffset runs from 0 to 1 while swiping from page position toward position +
            // 1. For example, position 1 at offset 0.5 gives the color halfway between
            // backgroundColors[1] and backgroundColors[2]. Both bounds above keep position + 1 a
            // valid index.
            viewPager.setBackgroundColor((int) colorEvaluator.evaluate(positionOffset,
                    backgroundColors[position],
                    backgroundColors[position + 1]));
        } else {
            // On the last page, or past the end of the color array, the background holds the final
            // color.
            viewPager.setBackgroundColor(backgroundColors[backgroundColors.length - 1]);
        }
    }

    @Override
    public void onPageSelected(int position) {
        int lastPage = pagerAdapter.getCount() - 1;
        indicator.setCurrentPage(position);
        // Exactly one of Next and Finish is visible: Next on every page but the last, Finish only
        // on the last. Skip stays visible throughout.
        nextButton.setVisibility(position == lastPage ? View.GONE : View.VISIBLE);
        finishButton.setVisibility(position == lastPage ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Not used
    }

    @Override
    public void onStart() {
        // Runs after the dialog exists, so its window can be resized: full screen width, height
        // wrapped to the content.
        super.onStart();
        //noinspection ConstantConditions
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back presses and outside touches no longer close the dialog; it closes through Finish.
        setCancelable(false);

        indicator = view.findViewById(R.id.indicator_circle);
        nextButton = view.findViewById(R.id.button_next);
        skipButton = view.findViewById(R.id.button_skip);
        finishButton = view.findViewById(R.id.button_finish);
        divider = view.findViewById(R.id.divider);
        viewPager = view.findViewById(R.id.viewpager_onboarder);

        nextButton.setOnClickListener(this::onNextClicked);
        skipButton.setOnClickListener(this::onSkipClicked);
        // Finish uses the same path as finishOnboarding: log, dismiss, notify.
        finishButton.setOnClickListener(this::finishOnboarding);

        colorEvaluator = new ArgbEvaluator();

        // All six pages use a white background, so the color blend in onPageScrolled runs from
        // white to white.
        List<OnboarderPage> pages = Arrays.asList(
                // Here you add all the models in any number you want
                new OnboarderPage.Builder()
                        .title("title")
                        .titleColor(android.R.color.black)
                        .description(getString(R.string.onboarding_page_1))
                        .descriptionColor(android.R.color.black)
                        .multilineDescriptionCentered(true)
                        .imageResourceId(R.drawable.onboarding1)
                        .backgroundColor(android.R.color.white)
                        .build(),
                new OnboarderPage.Builder()
                        .title("title")
                        .titleColor(android.R.color.black)
                        .description(getString(R.string.onboarding_page_2))
                        .descriptionColor(android.R.color.black)
                        .multilineDescriptionCentered(true)
                        .imageResourceId(R.drawable.onboarding2)
                        .backgroundColor(android.R.color.white)
                        .build(),
                new OnboarderPage.Builder()
                        .title("title")
                        .titleColor(android.R.color.black)
                        .description(getString(R.string.onboarding_page_3))
                        .descriptionColor(android.R.color.black)
                        .multilineDescriptionCentered(true)
                        .imageResourceId(R.drawable.onboarding3)
                        .backgroundColor(android.R.color.white)
                        .build(),
                new OnboarderPage.Builder()
                        .title("title")
                        .titleColor(android.R.color.black)
                        .description(getString(R.string.onboarding_page_4))
                        .descriptionColor(android.R.color.black)
                        .multilineDescriptionCentered(true)
                        .imageResourceId(R.drawable.onboarding4)
                        .backgroundColor(android.R.color.white)
                        .build(),
                new OnboarderPage.Builder()
                        .title("title")
                        .titleColor(android.R.color.black)
                        .description(getString(R.string.onboarding_page_5))
                        .descriptionColor(android.R.color.black)
                        .multilineDescriptionCentered(true)
                        .imageResourceId(R.drawable.location)
                        .backgroundColor(android.R.color.white)
                        .build(),
                new OnboarderPage.Builder()
                        .title("title")
                        .titleColor(android.R.color.black)
                        .description(getString(R.string.onboarding_page_6))
                        .descriptionColor(android.R.color.black)
                        .multilineDescriptionCentered(true)
                        .imageResourceId(R.drawable.read_phone_state)
                        .backgroundColor(android.R.color.white)
                        .build()
        );

        // Prepare ViewPager
        pagerAdapter = new OnboarderPagerAdapter(getContext(), pages);
        // The adapter must be set here because onPageSelected and onSkipClicked read its count.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        backgroundColors = ColorsArrayBuilder.getPageBackgroundColors(getContext(), pages);

        // Indicator
        indicator.setPageIndicators(pages.size());
        indicator.setInactiveIndicatorColor(R.color.colorPrimaryDark);
        indicator.setActiveIndicatorColor(R.color.selectedMenuItemColor);

        // animation
        LottieAnimationView animation = view.findViewById(R.id.animation);
        animation.setRepeatMode(android.animation.ValueAnimator.RESTART);
        animation.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        animation.setMaxProgress(0.0f);
        // The second call is the one that takes effect, capping playback at 1.5% of the animation,
        // which then restarts forever from the start.
        animation.setMaxProgress(0.015f);

        animation.playAnimation();
    }

    public static OnboardingDialog newInstance() {
        return new OnboardingDialog();
    }

    // **** Listeners ****

    private void onNextClicked(View v) {
        // Advances one page. Next is hidden on the last page, so this doesn't normally run past
        // the end.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    private void onSkipClicked(View v) {
        // getCount() is one past the last index; ViewPager clamps it to the last page, which then
        // shows Finish through onPageSelected.
        viewPager.setCurrentItem(pagerAdapter.getCount());
    }

    /**
     * Implemented by the host context that onAttach receives.
     */
    public interface OnFinishListener {

        void onFinish();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewCreated looks up all of its view ids in this layout.
        return inflater.inflate(R.layout.onboarding_dialog, container, false);
    }
}
