/*
 * Feeds a RecyclerView with one operator header followed by that operator's reviews. Adapter
 * position 0 is always the header and position n shows reviews[n - 1], so getItemCount,
 * getItemViewType, addReviews and onBindViewHolder all rely on that offset of one. The header
 * reads the current operator each time it is bound, but the per-star bars are computed only on the
 * first bind of each header holder.
 */
package com.obrazo.ui.adapters;

import android.content.Context;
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
import com.obrazo.networking.beans.response.Data;
import com.obrazo.networking.beans.response.Operator;
import com.obrazo.networking.beans.response.UxRatings;
import com.obrazo.ui.widgets.HorizontalProgressView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DetailedReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds only the reviews; the header is not in this list.
     */
    private List<Data> reviews = new ArrayList<>();
    /**
     * Must be non-null before the header is bound, because onBindViewHolder reads its reviews and
     * uxRatings.
     */
    private Operator operator;

    public DetailedReviewsAdapter (Operator operator) {
        this.operator = operator;
    }

    /**
     * Appends the operator's reviews to those already held rather than replacing them, so calling
     * it twice shows the reviews twice.
     */
    public void addOperator (Operator operator) {
        this.operator = operator;
        this.reviews.addAll(operator.reviews.data);

        notifyDataSetChanged();
    }

    /**
     * Example: with 3 reviews held and 2 added, count is 3 and the new rows take adapter positions
     * 4 and 5.
     */
    public void addReviews (List<Data> reviews) {
        final int count = this.reviews.size();
        this.reviews.addAll (reviews);
        // position 0 is the header, so new items start after the old ones plus one
        notifyItemRangeInserted(count + 1, reviews.size());
    }

    /**
     * Only the reviews are removed. The operator stays, so the header still binds and getItemCount
     * becomes 1.
     */
    public void clear () {
        reviews.clear();
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title_textView) TextView titleTextView;
        @BindView(R.id.review_rating) RatingBar reviewRating;
        @BindView(R.id.details_textView) TextView detailsTextView;
        @BindView(R.id.author_textView) TextView authorTextView;
        @BindView(R.id.date) TextView date;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    static class ViewHolderHeader extends RecyclerView.ViewHolder {
        @BindView(R.id.operator_rating) RatingBar operatorRating;
        @BindView(R.id.reviews_count) TextView reviewsTotalTextView;
        @BindView(R.id.ux_rating_5_textView) TextView uxRating5TextView;
        @BindView(R.id.ux_rating_4_textView) TextView uxRating4TextView;
        @BindView(R.id.ux_rating_3_textView) TextView uxRating3TextView;
        @BindView(R.id.ux_rating_2_textView) TextView uxRating2TextView;
        @BindView(R.id.ux_rating_1_textView) TextView uxRating1TextView;
        @BindView(R.id.ux_rating_5) HorizontalProgressView progressView5;
        @BindView(R.id.ux_rating_4) HorizontalProgressView progressView4;
        @BindView(R.id.ux_rating_3) HorizontalProgressView progressView3;
        @BindView(R.id.ux_rating_2) HorizontalProgressView progressView2;
        @BindView(R.id.ux_rating_1) HorizontalProgressView progressView1;
        /**
         * Set on the first header bind. After that the bars and counts of this holder are not
         * recomputed, even if addOperator changes the operator, while the totals text and star
         * rating are refreshed on every bind.
         */
        public boolean headerBound;
        final View rootView;

        ViewHolderHeader(View view) {
            super(view);
            rootView = view;
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            final ViewHolder item = (ViewHolder) holder;
            // The header takes position 0, so position 1 shows reviews[0].
            final Data review = reviews.get(position - 1);
            item.titleTextView.setText(review.title);
            item.reviewRating.setRating(review.uxRating);
            item.detailsTextView.setText(review.details);
            item.authorTextView.setText(review.author);

            DateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date = null;
            try {
                // A null createdAt makes parse throw NullPointerException, so it is caught
                // together with ParseException and date stays null.
                date = inFormat.parse(review.createdAt);
            } catch (ParseException | NullPointerException ignored) {}

            // A missing or unreadable date is shown as it came.
            DateFormat outFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            String goal = date != null ? outFormat.format(date) : review.createdAt;
            item.date.setText(goal);
        } else {
            final ViewHolderHeader item = (ViewHolderHeader) holder;
            final Context context = item.rootView.getContext();

            item.reviewsTotalTextView.setText(context.getString(R.string.n_reviews, operator.reviews.total) +
                    " " +
                    context.getString(R.string.n_ratings, operator.uxRatings.total()));
            // Keeps the whole stars of ratingFloat and adds half a star per halfStar. For example,
            // 3.7 with halfStar 1 gives 3.5.
            item.operatorRating.setRating((int) operator.ratingFloat + operator.halfStar * 0.5f);

            if (!item.headerBound) {
                item.headerBound = true;
                // Example: counts for 5 to 1 stars of 6, 2, 1, 1 and 0 give a total of 10 and a
                // five-star share of 0.6.
                int summaryCount = operator.uxRatings._1 + operator.uxRatings._2 + operator.uxRatings._3 + operator.uxRatings._4;
                int _5 = operator.uxRatings._5;
                // With no ratings yet every share is 0 rather than 0 / 0.
                float total = Math.max(1, summaryCount + _5);
                float _5percent = _5 * 1f / total;

                // The label uses the true share, truncated. 0.6 gives "60%", and 2/3 gives "66%".
                item.progressView5.setProgressText(String.format("%d%%", (int)(_5percent * 100f)));
                // Only the bar length gets a floor: shares below 0.1 are drawn at 0.1, and shares
                // from 0.1 up to 0.15 are drawn at 0.15. In the example above, a share of 0 shows
                // "0%" with a 0.1 bar, and 0.1 shows "10%" with a 0.15 bar.
                if (_5percent >= 0.1f && _5percent < 0.15f) _5percent = 0.15f; else if (_5percent < 0.1f) _5percent = 0.1f;
                item.progressView5.setProgress(_5percent);
                item.uxRating5TextView.setText(String.valueOf(_5));

                // The four-star to one-star rows repeat the same steps, sharing the same total.
                int _4 = operator.uxRatings._4;
                float _4percent = _4 * 1f / total;

                item.progressView4.setProgressText(String.format("%d%%", (int)(_4percent * 100f)));
                if (_4percent >= 0.1f && _4percent < 0.15f) _4percent = 0.15f; else if (_4percent < 0.1f) _4percent = 0.1f;
                item.progressView4.setProgress(_4percent);
                item.uxRating4TextView.setText(String.valueOf(_4));

                int _3 = operator.uxRatings._3;
                float _3percent = _3 * 1f / total;

                item.progressView3.setProgressText(String.format("%d%%", (int)(_3percent * 100f)));
                if (_3percent >= 0.1f && _3percent < 0.15f) _3percent = 0.15f; else if (_3percent < 0.1f) _3percent = 0.1f;
                item.progressView3.setProgress(_3percent);
                item.uxRating3TextView.setText(String.valueOf(_3));

                int _2 = operator.uxRatings._2;
                float _2percent = _2 * 1f / total;

                item.progressView2.setProgressText(String.format("%d%%", (int)(_2percent * 100f)));
                if (_2percent >= 0.1f && _2percent < 0.15f) _2percent = 0.15f; else if (_2percent < 0.1f) _2percent = 0.1f;
                item.progressView2.setProgress(_2percent);
                item.uxRating2TextView.setText(String.valueOf(_2));

                int _1 = operator.uxRatings._1;
                float _1percent = _1 * 1f / total;

                item.progressView1.setProgressText(String.format("%d%%", (int)(_1percent * 100f)));
                if (_1percent >= 0.1f && _1percent < 0.15f) _1percent = 0.15f; else if (_1percent < 0.1f) _1percent = 0.1f;
                item.progressView1.setProgress(_1percent);
                item.uxRating1TextView.setText(String.valueOf(_1));
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType returns 1 for every position after 0. Any other type inflates the
        // header.
        if (viewType == 1) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_review_detailed, parent, false));
        }

        return new ViewHolderHeader(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_review_detailed_header, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public int getItemCount() {
        // Always counts one more than the reviews, so the header is shown even when there are
        // none.
        return  reviews != null ? reviews.size() + 1 : 1;
    }
}
