/*
 * Registers the fragment with the default event bus in onStart and unregisters it in onStop, so
 * subclasses receive events only while started. Each subclass needs at least one @Subscribe
 * method, or register throws.
 */
package com.obrazo.ui.fragments;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obrazo.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the fragments that listen for the app's events: each is registered with the event bus
 * while it is started.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids the bus's exception for registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected void showErrorDialog(String message) {
        // A detached fragment has no activity to show a dialog in, so the message is dropped.
        if (getActivity() == null) return;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
