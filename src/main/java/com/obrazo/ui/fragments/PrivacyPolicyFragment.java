/*
 * Shows a non-cancelable consent dialog in two phases and reports the user's choice to the host
 * through OnAcceptListener. In the first phase the user can open the terms or privacy pages in a
 * browser, accept outright, or open the data-collection settings. Opening the settings removes the
 * two link buttons, relabels the other two buttons and sets dataCollectionOpened. In the second
 * phase the same two buttons mean allow and refuse. Each final choice logs an analytics event,
 * dismisses the dialog, then calls onAccept or onDecline.
 */
package com.obrazo.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.obrazo.App;
import com.obrazo.R;

public class PrivacyPolicyFragment extends DialogFragment {

    /**
     * Host callback set in onAttach; the null checks before each call guard the case where it was
     * never set.
     */
    OnAcceptListener listener;

    /**
     * False in the first phase and true once onConfigureClicked has switched the dialog to the
     * data-collection settings; it decides what both action buttons mean.
     */
    boolean dataCollectionOpened;

    private void openPrivacyPolicy(View view) {
        App app = (App) getActivity().getApplication();
        app.getAnalytics().log("privacy_policy_opened_event");


        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.app.example/privacy_policy"));
        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement OnAcceptListener, otherwise this cast throws
        // ClassCastException and the fragment cannot attach.
        listener = (OnAcceptListener) context;
    }

    /**
     * In the first phase this button accepts the terms and calls onAccept. In the second phase the
     * same button is relabelled as no data collection and calls onDecline.
     */
    private void handleAcceptClick(View view) {
        if (dataCollectionOpened) {
            App app = (App) getActivity().getApplication();
            app.getAnalytics().log("network_data_collection_denied_event");
            dismiss();
            if (listener != null)
                listener.onDecline();
        } else {
            App app = (App) getActivity().getApplication();
            app.getAnalytics().log("terms_and_conditions_accepted_event");
            dismiss();
            if (listener != null)
                listener.onAccept();
        }
    }

    /**
     * Only configure, accept, view and the two link buttons are used; v is the clicked view and is
     * not read. A tap after the switch counts as allowing data collection and calls onAccept.
     */
    private void onConfigureClicked(Button terms, Button privacy, Button configure, Button accept, View view, View v) {
        if (dataCollectionOpened) {
            App app = (App) getActivity().getApplication();
            app.getAnalytics().log("network_data_collection_allowed_event");
            dismiss();
            if (listener != null)
                listener.onAccept();
        } else {
            App app = (App) getActivity().getApplication();
            app.getAnalytics().log("network_data_collection_opened_event");
            // Setting the flag first sends the next tap on either action button to its
            // second-phase branch. The link buttons are removed through their parent, which must
            // be a LinearLayout for these casts to hold.
            dataCollectionOpened = true;
            ((LinearLayout) terms.getParent()).removeView(terms);
            ((LinearLayout) privacy.getParent()).removeView(privacy);
            configure.setText(R.string.allow_data_collection);
            accept.setText(R.string.no_data_collection);
            TextView dataCollectionText = view.findViewById(R.id.privacy_policy_text2);
            dataCollectionText.setText(R.string.data_collection_info);
        }
    }

    private void openTermsAndConditions(View view) {
        App app = (App) getActivity().getApplication();
        app.getAnalytics().log("terms_and_conditions_opened_event");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.app.example/user_agreement"));
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after super.onStart, once the dialog window exists, so the dialog spans the full
        // screen width and is only as tall as its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back presses and outside taps do not dismiss the dialog, so it closes only through one
        // of the two choices.
        setCancelable(false);

        Button btnTerms = view.findViewById(R.id.terms);
        btnTerms.setOnClickListener(v -> {
            openTermsAndConditions(v);
        });
        Button btnPrivacy = view.findViewById(R.id.privacy);
        btnPrivacy.setOnClickListener(v -> {
            openPrivacyPolicy(v);
        });

        // A recreated view always starts in the first phase, because the freshly inflated layout
        // brings the removed buttons back.
        dataCollectionOpened = false;

        Button btnAccept = view.findViewById(R.id.accept);
        btnAccept.setOnClickListener(v -> {
            handleAcceptClick(v);
        });

        Button btnConfigure = view.findViewById(R.id.configure);
        btnConfigure.setOnClickListener(v -> {
            onConfigureClicked(btnTerms, btnPrivacy, btnConfigure, btnAccept, view, v);
        });

        LottieAnimationView animationView = view.findViewById(R.id.animation);
        animationView.setRepeatMode(LottieDrawable.RESTART);
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        // Caps playback at the first 1.5% of the animation, which then restarts without end.
        animationView.setMaxProgress(0f);
        animationView.setMaxProgress(0.015f);
        animationView.playAnimation();
    }

    public static PrivacyPolicyFragment newInstance() {
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.privacy_policy_dialog_content, container, false);
        return v;
    }

    /**
     * Implemented by the host activity; each action button dismisses the dialog first and then
     * calls one of these two methods.
     */
    public interface OnAcceptListener {
        void onAccept();

        void onDecline();
    }
}
