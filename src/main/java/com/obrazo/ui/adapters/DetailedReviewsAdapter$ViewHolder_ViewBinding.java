/*
 * Uses Butter Knife to fill a DetailedReviewsAdapter.ViewHolder's five review-row fields from the
 * inflated item layout. unbind() clears them and can be called only once.
 */
package com.obrazo.ui.adapters;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obrazo.R;

public class DetailedReviewsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DetailedReviewsAdapter.ViewHolder target;

  @UiThread
  public DetailedReviewsAdapter$ViewHolder_ViewBinding(DetailedReviewsAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if its id is absent from source or the view is not the requested type, so
    // the layout must contain all five views.
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title_textView, "field 'titleTextView'", TextView.class);
    target.reviewRating = Utils.findRequiredViewAsType(source, R.id.review_rating, "field 'reviewRating'", RatingBar.class);
    target.detailsTextView = Utils.findRequiredViewAsType(source, R.id.details_textView, "field 'detailsTextView'", TextView.class);
    target.authorTextView = Utils.findRequiredViewAsType(source, R.id.author_textView, "field 'authorTextView'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailedReviewsAdapter.ViewHolder target = this.target;
    // target is nulled by the first unbind(), so a repeated call throws here instead of clearing
    // the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.reviewRating = null;
    target.detailsTextView = null;
    target.authorTextView = null;
    target.date = null;
  }
}
