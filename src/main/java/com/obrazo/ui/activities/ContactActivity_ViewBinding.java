/*
 * Binds ContactActivity's views by id: the constructor looks up each required view under the given
 * root, stores it in the activity's fields and hooks the send button to publish. unbind reverses
 * all of it. The one-argument constructor uses the activity window's decor view as the root.
 */
package com.obrazo.ui.activities;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obrazo.R;
import com.google.android.material.textfield.TextInputLayout;

public class ContactActivity_ViewBinding implements Unbinder {
  private ContactActivity target;

  private View sendButtonView;

  @UiThread
  public ContactActivity_ViewBinding(ContactActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ContactActivity_ViewBinding(final ContactActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent or the view has another type, so a layout mismatch
    // fails at bind time.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    target.nameInputLayout = Utils.findRequiredViewAsType(source, R.id.name_input_layout, "field 'nameInputLayout'", TextInputLayout.class);
    target.emailInputLayout = Utils.findRequiredViewAsType(source, R.id.email_input_layout, "field 'emailInputLayout'", TextInputLayout.class);
    target.messageInputLayout = Utils.findRequiredViewAsType(source, R.id.message_input_layout, "field 'messageInputLayout'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.send_button, "method 'publish'");
    sendButtonView = view;
    // The debouncing listener drops taps that arrive right after a handled one, so a double tap
    // calls publish once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.publish();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactActivity target = this.target;
    // target is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.scrollView = null;
    target.nameInputLayout = null;
    target.emailInputLayout = null;
    target.messageInputLayout = null;

    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
