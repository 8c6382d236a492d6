/*
 * Uses Butter Knife to fill an OperatorsScoreListAdapter.ViewHolder's name, rating, review-count
 * and separator fields from the row layout, and clears them in unbind().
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

public class OperatorsScoreListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private OperatorsScoreListAdapter.ViewHolder target;

  @UiThread
  public OperatorsScoreListAdapter$ViewHolder_ViewBinding(OperatorsScoreListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.operatorName = Utils.findRequiredViewAsType(source, R.id.operator_name, "field 'operatorName'", TextView.class);
    target.operatorRating = Utils.findRequiredViewAsType(source, R.id.operator_rating, "field 'operatorRating'", RatingBar.class);
    target.reviewsCountTextView = Utils.findRequiredViewAsType(source, R.id.reviews_count_textView, "field 'reviewsCountTextView'", TextView.class);
    // The separator is stored as a plain View, so it is looked up without a type check. A missing
    // id still throws.
    target.separatorView = Utils.findRequiredView(source, R.id.separator, "field 'separatorView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    OperatorsScoreListAdapter.ViewHolder target = this.target;
    // Only one unbind() per binding; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.operatorName = null;
    target.operatorRating = null;
    target.reviewsCountTextView = null;
    target.separatorView = null;
  }
}
