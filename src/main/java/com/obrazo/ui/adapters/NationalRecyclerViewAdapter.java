/*
 * Keeps its own copy of the operator list, re-sorted whenever the list or the ranking type
 * changes, so list positions always match ranks. Each call to getItemView inflates a fresh row and
 * fills it from the current type's value.
 */
package com.obrazo.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obrazo.R;
import com.obrazo.networking.beans.response.Operator;
import com.obrazo.networking.beans.response.Score;
import com.obrazo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Builds the national ranking rows, one per operator, best first for the chosen ranking type: the
 * score (out of 10), the quality, the ratings or the price perception (each out of 5), with a bar
 * coloured by its band.
 */
public class NationalRecyclerViewAdapter {

    public enum RankingType {
        SCORE, QUALITY, RATINGS, PRICE
    }

    public static class ViewHolder {
        public final View view;

        ViewHolder(View view) {
            this.view = view;
        }
    }

    private final List<Operator> operators = new ArrayList<>();
    private RankingType rankingType = RankingType.SCORE;

    public void setNational(List<Operator> national, String iso) {
        // The entries are copied, so later changes to the caller's list are not seen; a null list
        // gives an empty ranking.
        operators.clear();
        if (national != null) operators.addAll(national);
        sort();
    }

    public void setRankingType(RankingType rankingType) {
        this.rankingType = rankingType;
        sort();
    }

    public int getItemCount() {
        return operators.size();
    }

    /**
     * Inflates a new view on every call with no recycling; the rank shown is the index plus one.
     */
    public ViewHolder getItemView(ViewGroup parent, int position) {
        Context context = parent.getContext();
        Operator operator = operators.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.item_national, parent, false);
        double value = valueOf(operator);
        double max = maxValue();
        ((TextView) view.findViewById(R.id.position)).setText(String.valueOf(position + 1));
        ((TextView) view.findViewById(R.id.name)).setText(operator.mobileOperator);
        ((TextView) view.findViewById(R.id.value)).setText(String.format(Locale.US, "%.1f", value));
        // The bands are cut at 70% and 40% of the maximum. For SCORE, 7.0 and up is good, 4.0 up
        // to 7.0 is fair and below 4.0 is poor. On the 5-point types the cut-offs are 3.5 and 2.0.
        int color = ContextCompat.getColor(context, value >= max * 0.7 ? R.color.good_color
                : value >= max * 0.4 ? R.color.fair_color : R.color.poor_color);
        ((ImageView) view.findViewById(R.id.bar)).setImageBitmap(
                Utils.getInstance().getLineProgressWidget(context, value, color, max, Utils.ProgressType.MIDDLE));
        return new ViewHolder(view);
    }

    private double maxValue() {
        return rankingType == RankingType.SCORE ? 10 : 5;
    }

    /**
     * RATINGS reads the rating field directly. The other types take the first score whose type
     * equals the enum name in lower case, such as "quality" or "price". Missing scores or no match
     * give 0, which places that operator at the bottom.
     */
    private double valueOf(Operator operator) {
        if (rankingType == RankingType.RATINGS) return operator.operatorRatingFloat;
        String type = rankingType.name().toLowerCase(Locale.US);
        if (operator.scores != null) {
            for (Score score : operator.scores) {
                if (type.equals(score.type)) return score.value;
            }
        }
        return 0;
    }

    private void sort() {
        // Comparing b to a sorts in descending order; Collections.sort is stable, so operators
        // with equal values keep their incoming order.
        Collections.sort(operators, (a, b) -> Double.compare(valueOf(b), valueOf(a)));
    }
}
