/*
 * Shows a list of games in a RecyclerView, one item_game row per game, and passes taps to a
 * GameListener. setItems replaces the list with only the games not marked hidden, and clearItems
 * empties it; both redraw the whole list. Each row shows the game's name, its server count and an
 * image loaded with Picasso. The listener must be set before any row is tapped, because taps call
 * it directly.
 */
package com.obrazo.ping;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obrazo.R;
import com.obrazo.sdk.networking.beans.response.Game;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * setItems replaces this with a new list and clearItems empties it in place; indexes in it
     * match adapter positions.
     */
    List<Game> games = new ArrayList<>();
    public GameListener listener;

    public void clearItems() {
        games.clear();
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_game, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ((GameViewHolder) viewHolder).bindGame(games.get(position));

        // The click handler keeps the position from this bind, and onGameClicked looks the game up
        // again by that position.
        viewHolder.itemView.setOnClickListener(view -> {
            onGameClicked(position, view);
        });
    }

    public void setItems(Collection<Game> games) {
        this.games = new ArrayList<>();
        for (Game game : games) {
            // Hidden games are dropped here, so getItemCount and all positions count only the
            // visible ones.
            if (!game.isHidden) {
                this.games.add(game);
            }
        }
        notifyDataSetChanged();
    }

    private void onGameClicked(int position, View view) {
        listener.onCollect(games.get(position));
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    public interface GameListener {
        void onCollect(Game game);
    }

    public static class GameViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView imageView;
        private TextView descriptionView;
        private TextView numServerView;

        public GameViewHolder(final View view) {
            super(view);

            descriptionView = view.findViewById(R.id.description);
            nameView = view.findViewById(R.id.name);
            numServerView = view.findViewById(R.id.num_server);
            imageView = view.findViewById(R.id.imageView);
        }

        void bindGame(Game game) {
            nameView.setText(game.name);
            numServerView.setText(numServerView.getContext().getResources().getString(R.string.ping_servers, game.getServers().size()));
            // The subtitle field is used as the image address. Null or empty shows the default
            // drawable, and a failed load falls back to the same drawable.
            if (game.subtitle == null || game.subtitle.isEmpty()) {
                Picasso.get().load(R.drawable.game_default).into(imageView);
            } else {
                Picasso.get().load(game.subtitle).error(R.drawable.game_default).into(imageView);
            }
        }
    }
}
