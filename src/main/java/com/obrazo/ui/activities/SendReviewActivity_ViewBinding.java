/*
 * Connects SendReviewActivity's layout to its fields and wires two buttons: the publish button
 * calls publish, and the completion panel's OK button calls onOkClicked. Each required view is
 * looked up by id under one root. A missing view, or one of the wrong class, stops binding with an
 * exception naming the field. unbind undoes this once: it nulls all nine view fields, detaches
 * both listeners, and throws if called again.
 */
package com.obrazo.ui.activities;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obrazo.R;
import com.google.android.material.textfield.TextInputLayout;

public class SendReviewActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null to detect a repeated call.
   */
  private SendReviewActivity target;

  /**
   * Both button views are kept so unbind can clear the listeners it installed.
   */
  private View publishBtnView;

  private View okButtonView;

  @UiThread
  public SendReviewActivity_ViewBinding(SendReviewActivity target) {
    // Searches the whole window from the decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SendReviewActivity_ViewBinding(final SendReviewActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.reviewDescription = Utils.findRequiredViewAsType(source, R.id.review_description, "field 'reviewDescription'", TextView.class);
    target.titleInputLayout = Utils.findRequiredViewAsType(source, R.id.titleInputLayout, "field 'titleInputLayout'", TextInputLayout.class);
    target.commentsInputLayout = Utils.findRequiredViewAsType(source, R.id.commentsInputLayout, "field 'commentsInputLayout'", TextInputLayout.class);
    target.nameInputLayout = Utils.findRequiredViewAsType(source, R.id.nameInputLayout, "field 'nameInputLayout'", TextInputLayout.class);
    target.ratingBar = Utils.findRequiredViewAsType(source, R.id.ratingBar, "field 'ratingBar'", RatingBar.class);
    target.reviewRate = Utils.findRequiredViewAsType(source, R.id.reviewRate, "field 'reviewRate'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.reviewAdded = Utils.findRequiredViewAsType(source, R.id.review_added, "field 'reviewAdded'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.publishBtn, "method 'publish'");
    publishBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.publish();
      }
    });
    // The local view variable is reused for the second button, so unbind relies on the field
    // assignment just below.
    view = Utils.findRequiredView(source, R.id.button, "method 'onOkClicked'");
    okButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOkClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SendReviewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.reviewDescription = null;
    target.titleInputLayout = null;
    target.commentsInputLayout = null;
    target.nameInputLayout = null;
    target.ratingBar = null;
    target.reviewRate = null;
    target.progressBar = null;
    target.reviewAdded = null;

    // Clearing the listeners removes the anonymous classes' references to the activity.
    publishBtnView.setOnClickListener(null);
    publishBtnView = null;
    okButtonView.setOnClickListener(null);
    okButtonView = null;
  }
}
