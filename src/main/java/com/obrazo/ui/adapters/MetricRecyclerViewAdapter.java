/*
 * Shows any list as rows of one text view, each row holding the item's toString() text. It keeps
 * the caller's list itself, so the caller must notify the adapter of changes.
 */
package com.obrazo.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obrazo.R;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that shows each item's {@code toString()} in a row.
 */
public class MetricRecyclerViewAdapter extends RecyclerView.Adapter<MetricRecyclerViewAdapter.MetricViewHolder> {

    private final List<?> items;

    public MetricRecyclerViewAdapter(List<?> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull MetricViewHolder holder, int position) {
        // A null item makes toString() throw.
        holder.valueTextView.setText (items.get(position).toString());
    }

    @NonNull
    @Override
    public MetricViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_metric, parent, false);
        return new MetricViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MetricViewHolder extends RecyclerView.ViewHolder {

        final TextView valueTextView;
        final View rootView;

        MetricViewHolder(View view) {
            super(view);
            rootView = view;
            // If the layout has no R.id.item view, valueTextView is null and onBindViewHolder
            // fails.
            valueTextView = view.findViewById(R.id.item);
        }
    }
}
