/*
 * Shows the game list and opens a server screen for the game the user picks. On view creation it
 * asks for settings, and the settings callback starts a network request for the games. A
 * successful body fills the adapter at once and replaces the stored game table on a background
 * thread. Picking a game swaps in a fresh ServerFragment tagged "server", handing on the
 * onboarding listener the host set here.
 */
package com.obrazo.ping.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.obrazo.R;
import com.obrazo.ping.GameAdapter;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.GameListDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.response.Game;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.utils.GetSettings;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GamesFragment extends Fragment implements GameAdapter.GameListener {

    public OnBoardingListener listener;
    private GameAdapter gameAdapter;
    private Call<List<Game>> gamesCall;

    private void loadGames(Settings settings) {
        gamesCall = ApiClient.apiService().loadGames(UrlProvider.getSettingUrl(settings));
        gamesCall.enqueue(new Callback<List<Game>>() {
            // Clears the table before inserting, so the stored list matches the latest response
            // instead of adding to earlier ones; called off the main thread.
            private static void saveGames(Response<List<Game>> response) {
                GameListDAO gameListDAO = DatabaseClient
                        .getAppDatabase()
                        .gameListDAO();
                gameListDAO.deleteAll();
                gameListDAO.insertAll(response.body());
            }

            @Override
            public void onResponse(Call<List<Game>> call, Response<List<Game>> response) {
                if (gamesCall != null) {
                    // Retrofit gives a null body for an error status, which leaves both the
                    // adapter and the stored table unchanged.
                    if (response.body() != null) {
                        gameAdapter.setItems(response.body());
                        new Thread(() -> saveGames(response)).start();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Game>> call, Throwable t) {
                // getContext returns null once the fragment is detached, so the toast is skipped
                // rather than built without a context.
                Context context = getContext();
                if(context != null) {
                    Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onCollect(Game game) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        // Removing any earlier fragment tagged "server" in the same transaction keeps the new one
        // from stacking on top of it.
        Fragment existing = requireActivity().getSupportFragmentManager().findFragmentByTag("server");
        if(existing!=null) {
            transaction.remove(existing);
        }
        ServerFragment serverFragment = ServerFragment.newInstance();
        serverFragment.listener = listener;
        serverFragment.setGame(game);
        transaction.addToBackStack(null);
        transaction.add(R.id.container, serverFragment, "server");
        // commitAllowingStateLoss lets the tap go through even after state was saved, at the cost
        // that this change can be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // The adapter is built before requestSettings because the games response writes into it.
        gameAdapter = new GameAdapter();
        requestSettings();
        gameAdapter.listener = this;
        recyclerView.setAdapter(gameAdapter);
        view.findViewById(R.id.info).setOnClickListener(this::onInfoClicked);
    }

    private void requestSettings() {
        // loadGames is passed as the callback that receives the settings.
        new GetSettings(this::loadGames);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game, container, false);
    }

    private void onInfoClicked(View view) {
        // Step 1 of onboarding; the host must set listener before the info button is tapped.
        listener.showOnBoarding(1);
    }

    public interface OnBoardingListener {
        void showOnBoarding(int currentStep);
    }
}
