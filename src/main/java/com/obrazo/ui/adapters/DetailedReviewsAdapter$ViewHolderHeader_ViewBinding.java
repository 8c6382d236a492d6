/*
 * Connects a DetailedReviewsAdapter.ViewHolderHeader to its inflated header layout using Butter
 * Knife. The constructor looks up each view by id in source and stores it in the holder's
 * package-private fields. unbind() later nulls those fields and may run only once per binding.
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
import com.obrazo.ui.widgets.HorizontalProgressView;

public class DetailedReviewsAdapter$ViewHolderHeader_ViewBinding implements Unbinder {
  private DetailedReviewsAdapter.ViewHolderHeader target;

  @UiThread
  public DetailedReviewsAdapter$ViewHolderHeader_ViewBinding(DetailedReviewsAdapter.ViewHolderHeader target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or the view has a different
    // type. The quoted field name appears in that error message.
    target.operatorRating = Utils.findRequiredViewAsType(source, R.id.operator_rating, "field 'operatorRating'", RatingBar.class);
    target.reviewsTotalTextView = Utils.findRequiredViewAsType(source, R.id.reviews_count, "field 'reviewsTotalTextView'", TextView.class);
    target.uxRating5TextView = Utils.findRequiredViewAsType(source, R.id.ux_rating_5_textView, "field 'uxRating5TextView'", TextView.class);
    target.uxRating4TextView = Utils.findRequiredViewAsType(source, R.id.ux_rating_4_textView, "field 'uxRating4TextView'", TextView.class);
    target.uxRating3TextView = Utils.findRequiredViewAsType(source, R.id.ux_rating_3_textView, "field 'uxRating3TextView'", TextView.class);
    target.uxRating2TextView = Utils.findRequiredViewAsType(source, R.id.ux_rating_2_textView, "field 'uxRating2TextView'", TextView.class);
    target.uxRating1TextView = Utils.findRequiredViewAsType(source, R.id.ux_rating_1_textView, "field 'uxRating1TextView'", TextView.class);
    // The five progress views and the five count text views are used in pairs by rating level in
    // DetailedReviewsAdapter.onBindViewHolder, so the ids must stay matched to their levels.
    target.progressView5 = Utils.findRequiredViewAsType(source, R.id.ux_rating_5, "field 'progressView5'", HorizontalProgressView.class);
    target.progressView4 = Utils.findRequiredViewAsType(source, R.id.ux_rating_4, "field 'progressView4'", HorizontalProgressView.class);
    target.progressView3 = Utils.findRequiredViewAsType(source, R.id.ux_rating_3, "field 'progressView3'", HorizontalProgressView.class);
    target.progressView2 = Utils.findRequiredViewAsType(source, R.id.ux_rating_2, "field 'progressView2'", HorizontalProgressView.class);
    target.progressView1 = Utils.findRequiredViewAsType(source, R.id.ux_rating_1, "field 'progressView1'", HorizontalProgressView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailedReviewsAdapter.ViewHolderHeader target = this.target;
    // A second unbind() fails here, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields are, so any further unbind() call hits the check above.
    this.target = null;

    // Dropping the view references keeps the holder from holding on to the layout after unbinding.
    target.operatorRating = null;
    target.reviewsTotalTextView = null;
    target.uxRating5TextView = null;
    target.uxRating4TextView = null;
    target.uxRating3TextView = null;
    target.uxRating2TextView = null;
    target.uxRating1TextView = null;
    target.progressView5 = null;
    target.progressView4 = null;
    target.progressView3 = null;
    target.progressView2 = null;
    target.progressView1 = null;
  }
}
