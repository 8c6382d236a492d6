/*
 * Turns each GameLatency record into a list row showing the server name, the latency as a whole
 * number and the record's timestamp as day-month-year hours:minutes. getView inflates a new row
 * for every position and fills it from the list given to the constructor.
 */
package com.obrazo.ping.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obrazo.R;
import com.obrazo.sdk.database.GameLatency;

import java.util.List;

public class LocationAdapter extends ArrayAdapter<GameLatency> {

    private final List<GameLatency> items;
    /**
     * Used only to look up the layout inflater in getView.
     */
    private final Context context;

    public LocationAdapter(@NonNull Context context,
                           int resource, @NonNull List<GameLatency> items) {
        super(context, resource, items);
        // This is the same list handed to the superclass, so position in getView indexes the row
        // the ArrayAdapter reports.
        this.items = items;
        this.context = context;
    }

    @SuppressLint("ViewHolder")
    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup container) {
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = layoutInflater.inflate(R.layout.item_lit_location, container, false);
        GameLatency item = items.get(position);

        TextView name = row.findViewById(R.id.name);
        TextView ping = row.findViewById(R.id.ping);
        TextView time = row.findViewById(R.id.time);

        name.setText(item.serverName);
        // intValue truncates toward zero, so a latency of 87.9 shows as 87.
        ping.setText(String.valueOf(item.latency.intValue()));
        // HH is a 24-hour clock, so 14:05 stays 14:05 rather than 2:05.
        time.setText(DateFormat.format("dd-MM-yyyy HH:mm", item.timestamp).toString());

        return row;
    }
}
