/*
 * Shows servers in a RecyclerView ordered by ping. Each row has an arc gauge, the ping text, a
 * rating label and a colour chosen by ping band. The list and the click listener are static, so
 * every adapter instance shares the same servers and the same listener. setServer replaces the
 * list with the given servers sorted, while addServer inserts or moves one server into place and
 * notifies only the positions that changed. Tapping a row passes that row's server to
 * clickListener, which must be set before any row is tapped.
 */
package com.obrazo.ping;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.obrazo.R;
import com.obrazo.ping.data.ServerDetailItem;
import com.obrazo.ui.widgets.ArcProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static ItemClickListener clickListener;
    /**
     * Static: any adapter instance can clear or fill it, and view holders read it by adapter
     * position.
     */
    private static List<ServerDetailItem> servers = new ArrayList<>();

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_server, parent, false);
        return new ServerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ((ServerViewHolder) viewHolder).bindServer(servers.get(position));
    }

    public static class ServerViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView subtitleView;
        private TextView locationView;
        private ArcProgressBar scoreView;
        private TextView resultTextView;
        private TextView resultScoreView;
        private LottieAnimationView animationView;

        public ServerViewHolder(final View view) {
            super(view);

            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.subtitle);
            locationView = view.findViewById(R.id.location);
            scoreView = view.findViewById(R.id.score);
            resultTextView = view.findViewById(R.id.result_txt);
            resultScoreView = view.findViewById(R.id.result_score);
            animationView = view.findViewById(R.id.animation);

            // Set once per holder. The position is read at click time, because holders are reused
            // for other rows.
            view.setOnClickListener(this::onServerClicked);
        }

        private void playPulseAnimation() {
            if (!animationView.isAnimating()) {
                animationView.playAnimation();
            }
        }

        private void onServerClicked(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition returns -1 when the holder has no current position, for example
            // while it is being removed, so those taps are ignored.
            if(position >= 0) {
                clickListener.onItemClick(servers.get(position));
            }
        }

        void bindServer(ServerDetailItem server) {
            titleView.setText(server.name);

            String location = server.location;
            // A null location or description hides its view; an empty string still leaves the view
            // shown.
            if (location != null) {
                locationView.setText(location);
                locationView.setVisibility(View.VISIBLE);
            } else {
                locationView.setVisibility(View.GONE);
            }

            String subtitle = server.description;
            if (subtitle != null) {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            scoreView.setCurrentValues(server.ping, false);
            // A ping of 45, for example, shows as "45ms".
            resultScoreView.setText(server.ping +  "ms");

            int ping = server.ping;
            Context context = resultTextView.getContext();
            // Ping bands in ms: below 40 is excellent and gets a pulse, below 80 good, below 150
            // fair, exactly 999 gets the poor colour with an empty label, and anything else is
            // poor.
            if (ping < 40) {
                animationView.setVisibility(View.VISIBLE);
                resultTextView.setText(context.getString(R.string.excellent));
                scoreView.setArcColor(ContextCompat.getColor(context, R.color.good_color));
                animationView.setMinProgress( 0);
                // Restart mode with count 0 plays the pulse once. The delayed start skips
                // replaying if it is already running.
                animationView.setRepeatMode(ValueAnimator.RESTART);
                animationView.setRepeatCount(0);
                animationView.postDelayed(() -> playPulseAnimation(), 2000);
            } else if (ping < 80) {
                animationView.setVisibility(View.INVISIBLE);
                resultTextView.setText(context.getString(R.string.good));
                scoreView.setArcColor(ContextCompat.getColor(context, R.color.good_color));
            } else if (ping < 150) {
                animationView.setVisibility(View.INVISIBLE);
                resultTextView.setText(context.getString(R.string.fair));
                scoreView.setArcColor(ContextCompat.getColor(context, R.color.fair_color));
            } else if (ping == ServerDetailItem.UNREACHABLE) {
                animationView.setVisibility(View.INVISIBLE);
                resultTextView.setText("");
                scoreView.setArcColor(ContextCompat.getColor(context, R.color.poor_color));
            } else {
                animationView.setVisibility(View.INVISIBLE);
                resultTextView.setText(context.getString(R.string.poor));
                scoreView.setArcColor(ContextCompat.getColor(context, R.color.poor_color));
            }
        }
    }

    /**
     * Keeps the list ordered by ping. Any equal entry is removed first, then the server goes after
     * the last entry with a lower ping. For example, pings 20, 50, 90 plus 60 become 20, 50, 60,
     * 90. With ties it goes before the equal pings. If none is lower, it goes first.
     */
    public void addServer(ServerDetailItem server) {
        int insertionIndex = 0;
        if (!servers.isEmpty()) {
            // remove the existing entry for this server
            int index = servers.indexOf(server);
            // Matching uses ServerDetailItem's equals. The removal is notified before the insert
            // so that RecyclerView can animate both.
            if (index != -1) {
                servers.remove(index);
                notifyItemRemoved(index);
            }
            insertionIndex = index;
            // The list can be empty after a removal, and that case also takes the first slot.
            if (servers.size() == 0 || servers.get(0).ping >= server.ping) {
                // add first
                insertionIndex = 0;
            } else {
                // Scans the whole list and relies on it being sorted, so the last lower ping marks
                // the slot.
                for (int i =0; i < servers.size(); i++) {
                    if (servers.get(i).ping < server.ping) {
                        insertionIndex = i + 1;
                    }
                }
            }
            if (insertionIndex == -1) {
                insertionIndex = 0;
            }
        }

        servers.add(insertionIndex, server);
        notifyItemInserted(insertionIndex);
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    public void clear() {
        servers.clear();
        notifyDataSetChanged();
    }

    public void setServer(List<ServerDetailItem> servers) {
        // this.servers is the shared static list, not the parameter. The caller's list is then
        // sorted in place, so it must be modifiable, and its order also changes for the caller.
        this.servers.clear();
        // sort by ping, lowest first
        Collections.sort(servers, new PingComparator());
        this.servers.addAll(servers);
        notifyDataSetChanged();
    }

    static class PingComparator implements Comparator<ServerDetailItem> {

        @Override
        public int compare(ServerDetailItem o1, ServerDetailItem o2) {
            // Negative when o1 has the lower ping: 20 against 50 gives -30, so lower pings come
            // first.
            return o1.ping - o2.ping;
        }
    }
}
