/*
 * Lists operators with their name, star rating and review and rating totals, hiding the separator
 * under the last row. A click either goes to the Listener, when one was given, or opens
 * ReviewsActivity with the operator in the extras. setReview and clear replace or empty the list
 * and then redraw every row.
 */
package com.obrazo.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obrazo.R;
import com.obrazo.networking.beans.response.Operator;
import com.obrazo.ui.activities.ReviewsActivity;

import java.util.ArrayList;
import java.util.List;

public class OperatorsScoreListAdapter extends RecyclerView.Adapter<OperatorsScoreListAdapter.ViewHolder> {

    private List<Operator> operators = new ArrayList<>();
    /**
     * Stays null when the no-argument constructor is used. Clicks then open ReviewsActivity.
     */
    private Listener listener;

    public OperatorsScoreListAdapter() {

    }

    public OperatorsScoreListAdapter(Listener listener) {
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.operator_name) TextView operatorName;
        @BindView(R.id.operator_rating) RatingBar operatorRating;
        @BindView(R.id.reviews_count_textView) TextView reviewsCountTextView;
        @BindView(R.id.separator) View separatorView;
        public View rootView;

        ViewHolder(View view) {
            super(view);
            rootView = view;
            ButterKnife.bind(this, view);
        }
    }

    /**
     * The listener takes precedence. Otherwise the operator is sent as a Parcelable under the key
     * "operator", so whatever reads it in ReviewsActivity must use that key.
     */
    private void handleOperatorClick (Operator operator, Context context, View v) {
        if (listener != null) {
            listener.onOperatorSelected(operator);
        } else {
            final Intent intent = new Intent(context, ReviewsActivity.class);
            final Bundle bundle = new Bundle();
            bundle.putParcelable("operator", operator);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    public void clear () {
        operators.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself, so a later clear() also empties that list.
     */
    public void setReview(List<Operator> operators) {
        this.operators = operators;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        final Context context = holder.rootView.getContext();
        final Operator operator = operators.get(i);
        holder.operatorName.setText(operator.name);
        holder.operatorRating.setRating((int) operator.ratingFloat + operator.halfStar * 0.5f);
        holder.reviewsCountTextView.setText(context.getString(R.string.n_reviews, operator.reviews.total) +
                " " +
                context.getString(R.string.n_ratings, operator.uxRatings.total()));
        // Rows are recycled, so visibility is set in both directions. Hiding only the last one
        // would leave reused rows without a separator.
        if (i == getItemCount() - 1) holder.separatorView.setVisibility(View.GONE); else holder.separatorView.setVisibility(View.VISIBLE);

        // The listener is set again on every bind, which replaces the one left over from a
        // recycled row's previous operator.
        holder.rootView.setOnClickListener(v -> handleOperatorClick (operator, context, v));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_review, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list, which setReview can store, counts as empty.
        return operators == null ? 0 : operators.size();
    }

    public interface Listener {
        void onOperatorSelected (Operator operator);
    }
}
