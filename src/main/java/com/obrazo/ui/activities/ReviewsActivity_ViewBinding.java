/*
 * Binds ReviewsActivity's recycler view and toolbar by id, and sends clicks on the publish button
 * to onViewClicked, which opens the review form. unbind nulls both fields, removes that listener,
 * and throws if called a second time.
 */
package com.obrazo.ui.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obrazo.R;

public class ReviewsActivity_ViewBinding implements Unbinder {
  private ReviewsActivity target;

  private View publishBtnView;

  @UiThread
  public ReviewsActivity_ViewBinding(ReviewsActivity target) {
    // Searches from the decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReviewsActivity_ViewBinding(final ReviewsActivity target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.publishBtn, "method 'onViewClicked'");
    publishBtnView = view;
    // The debouncing listener ignores further clicks that arrive right after one it has handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReviewsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.toolbar = null;

    // Removing the listener means the button no longer holds a reference to the activity.
    publishBtnView.setOnClickListener(null);
    publishBtnView = null;
  }
}
