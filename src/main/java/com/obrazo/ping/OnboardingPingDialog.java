/*
 * Full-width dialog that pages through onboarding steps in a ViewPager, with Next, Skip and Finish
 * buttons and a circle indicator. newInstance stores the requested type and the listener.
 * onViewCreated then builds the page list for that type, attaches the adapter with this class as
 * page listener, and derives one background colour per page. As pages scroll, the background
 * blends between neighbouring page colours, and reaching the last page swaps Next for Finish.
 * Finish logs an analytics event, dismisses the dialog and reports a type to the listener.
 */
package com.obrazo.ping;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

public class OnboardingPingDialog extends DialogFragment implements ViewPager.OnPageChangeListener {

    /**
     * Type codes passed to newInstance choose the page set in onViewCreated: 0 gives four pages, 1
     * gives three, 2 gives the quality page alone, and any other value gives the step-three page
     * alone.
     */
    private final static int STEP_FIVE = 0;
    private final static int STEP_THREE = 1;
    private final static int PING_QUALITY = 2;

    public interface OnFinishListener {
        void onBoardingFinish(Integer type);
    }

    /**
     * Static, so every instance shares it and reads the value from the latest newInstance call
     * rather than holding its own type.
     */
    private static int onboardingType;

    private ViewPager viewPager;
    private ArgbEvaluator argbEvaluator;

    private CircleIndicatorView indicatorView;
    private Button nextButton;
    private Button skipButton;
    private Button finishButton;
    private View dividerView;

    private OnboarderPagerAdapter pagerAdapter;

    List<OnboarderPage> pages;
    private Integer[] backgroundColors;
    /**
     * Set by newInstance, and the hosting screen may set it again on a dialog that is already
     * attached. If it is null, Finish only dismisses the dialog.
     */
    OnFinishListener finishListener;

    private void onFinishClicked(View view) {
        ((App) getActivity().getApplication()).getAnalytics().log("onboarding_finished_event");
        dismiss();
        if (finishListener != null) {
            // Types 0 and 1 both report 0 to the listener; every other type reports 1.
            if (onboardingType == STEP_FIVE || onboardingType == STEP_THREE) {
                finishListener.onBoardingFinish(STEP_FIVE);
            } else {
                finishListener.onBoardingFinish(STEP_THREE);
            }
        }
    }

    /**
     * Must be called before the fragment's view is created, because onViewCreated reads the static
     * type that this method sets.
     */
    public static OnboardingPingDialog newInstance(OnFinishListener finishListener, int type) {
        onboardingType = type;
        OnboardingPingDialog dialog = new OnboardingPingDialog();
        dialog.finishListener = finishListener;
        return dialog;
    }

    /**
     * With a single page the dialog is dismissed here; otherwise the pager moves one page forward.
     */
    private void onNextClicked(View view) {
        if (pages.size() == 1) {
            dismiss();
        }
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title bar; the 0 keeps the default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Blends from page position's colour towards the next page's colour by the scroll offset
        // (0 to 1). For example, an offset of 0.5 gives the midpoint colour. Both bounds keep position + 1 inside the pager
        // and the colour array. On the last page, or with one page, the last colour is used as is.
        if (position < (pagerAdapter.getCount() - 1)
                && position < (backgroundColors.length - 1)) {
            viewPager.setBackgroundColor(
                    (Integer) argbEvaluator.evaluate(
                            positionOffset,
                            backgroundColors[position],
                            backgroundColors[position + 1]
                    )
            );
        } else {
            viewPager.setBackgroundColor(backgroundColors[backgroundColors.length - 1]);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // pageNumber is 1-based. With 4 pages, selecting position 3 gives page 4, which hides
        // Next and shows Finish.
        int pageNumber = position + 1;
        int lastPageNumber = pagerAdapter.getCount();
        indicatorView.setCurrentPage(position);
        nextButton.setVisibility(pageNumber == lastPageNumber ? View.GONE : View.VISIBLE);
        finishButton.setVisibility(pageNumber == lastPageNumber ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists by onStart, so the size is set here: the width fills the screen and
        // the height wraps the content.
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        OnboarderPage stepOneOnboarderPage = new OnboarderPage.Builder()
                .title("title")
                .description(getString(R.string.onboarding_ping_1))
                .imageResourceId(R.drawable.ping_step1)
                .backgroundColor(android.R.color.white)
                .titleColor(android.R.color.black)
                .descriptionColor(android.R.color.black)
                .multilineDescriptionCentered(true)
                .build();

        OnboarderPage stepThreeOnboarderPage = new OnboarderPage.Builder()
                .title("title")
                .description(getString(R.string.onboarding_ping_3))
                .imageResourceId(R.drawable.ping_step3)
                .backgroundColor(android.R.color.white)
                .titleColor(android.R.color.black)
                .descriptionColor(android.R.color.black)
                .multilineDescriptionCentered(true)
                .build();

        OnboarderPage stepFiveOnboarderPage = new OnboarderPage.Builder()
                .title("title")
                .description(getString(R.string.onboarding_ping_2))
                .imageResourceId(R.drawable.ping_quality_chart)
                .backgroundColor(android.R.color.white)
                .titleColor(android.R.color.black)
                .descriptionColor(android.R.color.black)
                .multilineDescriptionCentered(true)
                .build();

        OnboarderPage stepLocationPermission = new OnboarderPage.Builder()
                .title("title")
                .description(getString(R.string.onboarding_ping_4))
                .imageResourceId(R.drawable.location)
                .backgroundColor(android.R.color.white)
                .titleColor(android.R.color.black)
                .descriptionColor(android.R.color.black)
                .multilineDescriptionCentered(true)
                .build();

        // Back press and outside touch no longer dismiss the dialog, so it ends only through
        // Finish, or through Next when there is just one page.
        setCancelable(false);

        indicatorView = view.findViewById(R.id.indicator_circle);
        nextButton = view.findViewById(R.id.button_next);
        skipButton = view.findViewById(R.id.button_skip);
        finishButton = view.findViewById(R.id.button_finish);
        dividerView = view.findViewById(R.id.divider);
        viewPager = view.findViewById(R.id.viewpager_onboarder);

        nextButton.setOnClickListener(v -> onNextClicked(v));

        skipButton.setOnClickListener(v -> onSkipClicked(v));

        finishButton.setOnClickListener(v -> onFinishClicked(v));

        argbEvaluator = new ArgbEvaluator();

        // The order of pages here also sets the indicator order and the colour order that
        // onPageScrolled reads by position.
        if (onboardingType == STEP_FIVE) {
            pages = Arrays.asList(
                    stepOneOnboarderPage,
                    stepFiveOnboarderPage,
                    stepThreeOnboarderPage,
                    stepLocationPermission
            );
        } else if (onboardingType == STEP_THREE) {
            pages = Arrays.asList(
                    stepOneOnboarderPage,
                    stepFiveOnboarderPage,
                    stepThreeOnboarderPage
            );
        } else if (onboardingType == PING_QUALITY) {
            pages = Arrays.asList(
                    stepFiveOnboarderPage
            );
        } else {
            pages = Arrays.asList(
                    stepThreeOnboarderPage
            );
        }

        pagerAdapter = new OnboarderPagerAdapter(
                getContext(),
                pages
        );
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // One colour per page, in page order; onPageScrolled indexes this array by pager position.
        backgroundColors = ColorsArrayBuilder.getPageBackgroundColors(getContext(), pages);
        indicatorView.setPageIndicators(pages.size());
        indicatorView.setInactiveIndicatorColor(R.color.colorPrimaryDark);
        indicatorView.setActiveIndicatorColor(R.color.selectedMenuItemColor);

        // A single page is both the first and the last page, so the buttons are set here directly.
        // INVISIBLE hides the indicator but keeps its space in the layout.
        if (pages.size() == 1) {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
            indicatorView.setVisibility(View.INVISIBLE);
        }

        // Plays only the first 1.5 percent of the animation (progress 0 to 0.015) and restarts it
        // endlessly.
        LottieAnimationView lottieAnimationView = view.findViewById(R.id.animation);
        lottieAnimationView.setRepeatMode(ValueAnimator.RESTART);
        lottieAnimationView.setRepeatCount(ValueAnimator.INFINITE);
        lottieAnimationView.setMinProgress(0);
        lottieAnimationView.setMaxProgress(0.015f);
        lottieAnimationView.playAnimation();
    }

    private void onSkipClicked(View view) {
        // getCount() is one past the last index. ViewPager limits it to the last page, so Skip
        // jumps to the final page, where onPageSelected shows Finish.
        viewPager.setCurrentItem(pagerAdapter.getCount());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain every id that onViewCreated looks up.
        return inflater.inflate(R.layout.onboarding_dialog, container, false);
    }
}
