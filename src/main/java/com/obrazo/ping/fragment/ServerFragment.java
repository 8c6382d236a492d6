/*
 * Shows how fast each server of one chosen game answers, pinging all of them again and again while
 * the screen is in front and adding each result to a list. Pinging starts in onResume and stops in
 * onPause. On a background thread, startPing finds the stored metric for a server, pings the
 * server and saves the averaged result. Each item then waits one second before it goes to the
 * adapter on the main thread. The screen also opens a detail screen for a server and a map screen,
 * the latter after a chain of location-permission dialogs.
 */
package com.obrazo.ping.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.ping.ItemClickListener;
import com.obrazo.ping.ServerAdapter;
import com.obrazo.ping.data.ServerDetailItem;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.GameLatency;
import com.obrazo.sdk.database.dao.GameLatencyDAO;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.response.Game;
import com.obrazo.sdk.networking.beans.response.Server;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.ping.AndroidPing;
import com.obrazo.sdk.ping.Ping;
import com.obrazo.sdk.ping.PingResult;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.utils.Utils;
import com.obrazo.sdk.workers.CollectGameWorker;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ServerFragment extends Fragment implements ItemClickListener {

    /**
     * Passed on to the detail screen and used by the info button; it must be set before the user
     * taps info.
     */
    public GamesFragment.OnBoardingListener listener;

    /**
     * Must be set through setGame before the view is created, because onViewCreated and every ping
     * round read its name, subtitle and servers with no null check.
     */
    private Game game;

    public ServerAdapter adapter = new ServerAdapter();
    private TextView progressText;
    private View card;

    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Keyed by server url, so later rounds reuse the same item and add to its ping history rather
     * than making a new one. It is replaced with an empty map each time pinging starts.
     */
    private Map<String, ServerDetailItem> serverItemsByUrl = new HashMap<>();
    /**
     * Static and filled on first use in saveLatency, so every instance of this fragment shares one
     * DAO.
     */
    private static GameLatencyDAO latencyDao;
    /**
     * Starts as true and is overwritten from settings in onViewCreated. When it is false, pings
     * still show in the list but nothing is saved.
     */
    private boolean foregroundMeasurement = true;
    // Kept from view creation, so a round that ends after the screen was left can still be saved.
    private Context context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ping, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        progressText = view.findViewById(R.id.progress_text);
        context = requireContext();
        card = view.findViewById(R.id.card2);
        // The adapter reports clicks through a static field, so the fragment that set it last
        // receives them all.
        ServerAdapter.clickListener = this;
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.back).setOnClickListener(this::onBackClick);

        String title = game.name;
        if (title != null) {
            ((TextView) view.findViewById(R.id.title)).setText(title);
            ((App)requireActivity().getApplication()).getAnalytics().log(requireActivity(), "game_selected_" + title);
        }
        view.findViewById(R.id.info).setOnClickListener(this::onInfoClick);
        view.findViewById(R.id.map).setOnClickListener(this::onMapClick);

        ImageView logo = view.findViewById(R.id.logo);
        // The subtitle is used as an image url for the logo. Picasso shows the default game
        // drawable if the load fails.
        if (!game.subtitle.isEmpty()) {
            Picasso.get().load(game.subtitle).error(R.drawable.game_default).into(logo);
        }
        Settings settings = SettingsManager.getInstance().getSettings();
        // With no settings loaded, the default of true is kept.
        if (settings != null)
            foregroundMeasurement = settings.foregroundGameMeasurement();
    }

    @Override
    public void onDestroyView() {
        // A fragment whose view is gone no longer takes the static listener's clicks.
        if (ServerAdapter.clickListener == this) ServerAdapter.clickListener = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, paired with the clear in onPause, so at most one periodic stream
        // is live while the screen is shown.
        startPeriodicPing();
    }

    @Override
    public void onItemClick(ServerDetailItem item) {
        // Unreachable servers get a toast and never open the detail screen.
        if (item.ping == ServerDetailItem.UNREACHABLE) {
            Toast.makeText(requireContext(), R.string.ping_unreachable, Toast.LENGTH_SHORT).show();
            return;
        }
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        ServerDetailFragment fragment = new ServerDetailFragment();
        fragment.listener = listener;
        fragment.game = game;
        fragment.server = item;
        transaction.addToBackStack("teg");
        transaction.replace(R.id.container, fragment);
        // The back-stack entry lets back return here. A commit that allows state loss still goes
        // through if the activity state was already saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Called on an io thread from pingServers, once per server per round, so database access and
     * blocking pings are fine here. The stored metric is matched by game name and server url; with
     * none stored, a zeroed metric is used, and saveResults then averages the first ping into it.
     */
    public ServerDetailItem startPing(Server server) {

        List<GameInfoMetric> metrics = DatabaseClient.getAppDatabase().gameInfoDAO().getServerByName(game.name, server.url, false);
        GameInfoMetric metric;
        if (metrics.isEmpty()) {
            metric = new GameInfoMetric(game.name, server.url, server.name, 0F, 0F, 0F, null, null, null);
        } else {
            metric = metrics.get(0);
        }

        ServerDetailItem item;
        if (serverItemsByUrl.containsKey(server.url)) {
            item = serverItemsByUrl.get(server.url);
        } else {
            item = new ServerDetailItem(server.name, game.name, null, server.url, server.location);
        }

        serverItemsByUrl.put(server.url, item);

        try {
            // A host that fails to resolve throws here and lands in the catch below, which marks
            // the item unreachable.
            InetAddress address = InetAddress.getByName(server.url);

            PingResult result = Ping.onAddress(address)
                    .setTimeOutMillis(1000).doPing();

            // A time of zero or less counts as no answer. The system ping with the same 1000 ms
            // timeout is then tried, and its value is recorded whatever it is.
            if(result.getTimeTaken() > 0) {
                item.addNewPing((int) result.getTimeTaken());
            } else {
                // Fall back to the system ping when the first attempt gave no time
                final AndroidPing androidPing = new AndroidPing(address);
                androidPing.setTimeoutMs(1000);
                androidPing.run();

                item.addNewPing((int) androidPing.value);
            }

        } catch (Throwable e) {
            item.ping = ServerDetailItem.UNREACHABLE;
        }

        // Reads item.ping after the attempt, so the text matches the unreachable mark from the
        // catch or from a recorded ping.
        if (item.ping == ServerDetailItem.UNREACHABLE) {
            item.description = context.getString(R.string.ping_unreachable);
        } else {
            item.description = "";
        }

        // Uses the context kept from view creation, because this runs off the main thread and may
        // finish after the fragment is detached.
        if (foregroundMeasurement)
            saveResults(item, metric, context);

        return item;

    }

    @Override
    public void onPause() {
        // Clear disposes the running interval but keeps the composite usable, so the next onResume
        // can add a new stream to it.
        disposables.clear();
        super.onPause();
    }

    private void startPeriodicPing() {
        serverItemsByUrl = new HashMap<>();
        // The progress text and card only appear when the list is still empty; otherwise the old
        // rows stay visible while new pings run.
        if (adapter.getItemCount() == 0) {
            progressText.setVisibility(View.VISIBLE);
            card.setVisibility(View.VISIBLE);
        }
        // The first round begins after 100 ms. The period grows with the server count: with 3
        // servers it is 3*1000 + 5000 = 8000 ms, room for the one-second spacing per item. flatMap
        // does not wait for a round to end, so a round that runs past the period overlaps the next
        // one.
        Disposable disposable = Observable.interval(100, game.getServers().size() * 1000 + 5000, TimeUnit.MILLISECONDS)
                .flatMap(tick ->
                        pingServers(tick)
                ).doOnError(throwable -> Log.e("ContentValues", "Throwable " + throwable.toString()))
                .subscribeOn(Schedulers.io())
                .subscribe();
        disposables.add(disposable);
    }

    /**
     * Servers are pinged one after another, because the map runs on a single io thread. concatMap
     * keeps their order and spaces the results one second apart. Each result then becomes a
     * one-shot Single that puts it in the list.
     */
    private Observable<Disposable> pingServers(Object tick) throws Exception {

        return Observable
                .fromIterable(game.getServers())
                .subscribeOn(Schedulers.io())
                .map(this::startPing)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(item ->
                        delayItem(item)
                )
                .doOnError(throwable -> logError(throwable))
                .map(item ->
                        pingServerItem(item)
                );
    }

    /**
     * The delay in delayItem emits on RxJava's computation scheduler. Subscribing this Single on
     * the main thread is what makes addServerToList, run from doFinally, update the adapter and
     * views on the UI thread.
     */
    private Disposable pingServerItem(ServerDetailItem item) throws Exception {
        return Single
                .just(item)
                .subscribeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> addServerToList(item))
                .subscribe();
    }

    private void addServerToList(ServerDetailItem item) throws Exception {
        adapter.addServer(item);
        // Hidden after the first item arrives, since the list then has content to show.
        progressText.setVisibility(View.INVISIBLE);
        card.setVisibility(View.INVISIBLE);
    }

    private static ObservableSource<ServerDetailItem> delayItem(ServerDetailItem item) throws Exception {
        // The one-second delay shows results one by one rather than all at once.
        return Observable.just(item).delay(1000, TimeUnit.MILLISECONDS);
    }

    private void requestLocationPermissions() {
        // Only asks when neither fine nor coarse location is granted; if either is held, the map
        // opens at once. On Android Q alone, background location is asked for in the same request.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 567);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 567);
            }
        } else {
            openMapFragment();
        }
    }

    private static void saveLatency(GameInfoMetric savedMetric, ServerDetailItem server, Context context) {

        // A latency row is stored only in the game ping app, and only with both coordinates
        // non-zero and a latency above zero and below UNREACHABLE. If the longitude is zero, a
        // location update is asked for instead. A zero latitude with a non-zero longitude does
        // neither.
        if (Utils.isGamePingApp() &&
                savedMetric.latitude != 0 &&
                savedMetric.longitude != 0 &&
                savedMetric.latency != 0 &&
                !(savedMetric.latency >= ServerDetailItem.UNREACHABLE)
        ) {
            // Fetched once and kept in the static field for later calls.
            if (latencyDao == null) {
                latencyDao = DatabaseClient.getAppDatabase().gameLatencyDAO();
            }
            GameLatency gameLatency = new GameLatency();
            gameLatency.gameName = server.game;
            gameLatency.serverName = server.name;
            gameLatency.latency = savedMetric.latency;
            gameLatency.timestamp = System.currentTimeMillis();
            gameLatency.latitude = savedMetric.latitude;
            gameLatency.longitude = savedMetric.longitude;
            latencyDao.insert(gameLatency);
        } else if (savedMetric.longitude == 0){
            TrackingHelper.getInstance().updateLocation(context, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                }
            });
        }
    }

    public static void saveResults(ServerDetailItem item, GameInfoMetric savedMetric, Context context) {
        if (savedMetric != null) {
            // Jitter is set before the latency is updated, so it compares the new ping with the
            // previous mean and not with a mean that already includes it.
            savedMetric.setJitter(Math.round(savedMetric.latency), item.ping);
            // A running mean: with latency 40 over 3 pings and a new ping of 60, the result is
            // (40*3 + 60)/4 = 45.
            savedMetric.latency = (savedMetric.latency * savedMetric.pingsCount + item.ping) / (savedMetric.pingsCount + 1);
        } else {
            savedMetric = new GameInfoMetric(
                    item.game,
                    item.url,
                    item.name,
                    (float)item.ping,
                    (float) (item.history.size() + 1),
                    0F, null, null, null);
        }

        if (item.ping >= ServerDetailItem.UNREACHABLE) {
            savedMetric.failedMeasurementsCount += 1;
        }

        // Increased only after the mean is taken, so the next call weights the mean by the updated
        // count.
        savedMetric.pingsCount += 1;
        savedMetric.isSending = false;
        savedMetric.isSent = false;
        // These fields are reset so the record reads as not sending, not sent and in no sequence
        // when it goes to CollectGameWorker.
        savedMetric.measurementSequenceId = null;
        CollectGameWorker.collectGameInfoForeground(context, savedMetric);

        // Runs after averaging, so any stored latency row uses the new mean and the metric's
        // coordinates.
        saveLatency(savedMetric, item, context);
    }

    private static void logError(Throwable throwable) throws Exception {
        Log.e("ContentValues", "Throwable " + throwable.toString());
    }


    // Actions

    private void clearAdapter() {
        // The field is set at construction, so the null check only guards a later reassignment.
        if (adapter != null) {
            adapter.clear();
        }
    }

    private void popBackStack() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The map screen gets only the game name, and its back-stack entry returns here.
     */
    private void openMapFragment() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        MapsFragment fragment = new MapsFragment();
        fragment.gameName = game.name;
        transaction.addToBackStack("teg");
        transaction.replace(R.id.container, fragment);
        transaction.commitAllowingStateLoss();
    }

    private void checkLocationPermission() {
        // Either permission is enough to open the map. With neither held, the rationale comes
        // first, and its deny button only closes the dialog.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showLocationRationale();
        } else {
            openMapFragment();
        }
    }

    private void requestBackgroundPermission(DialogInterface dialog, int id) {
        // The result of this request returns to onRequestPermissionsResult like the foreground
        // request does.
        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 4);
    }

    private void requestBackgroundLocation() {
        // The explanation is only shown on Android R, and only when the system says a rationale is
        // due. In every other case the map opens directly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R
                && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Application needs background location access");
            builder.setMessage("Application requires access to location in order to display how well your network perform in different games from different places. Please choose in the next window 'Allow all the time'");
            builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                requestBackgroundPermission(dialog, id);
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                onBackgroundLocationDenied(dialog, which);
            });
            // Dismissing with back or an outside tap calls neither button, so the map does not
            // open then.
            builder.setCancelable(true);
            builder.show();
        } else {
            openMapFragment();
        }
    }

    private void onBackClick(View view) {
        popBackStack();
    }

    private void onInfoClick(View view) {
        // The number 2 is passed on to the listener unchanged.
        listener.showOnBoarding(2);
    }

    private void onMapClick(View view) {
        checkLocationPermission();
    }

    private void onLocationRationaleAccepted(MaterialDialog dialog, DialogAction which) {
        requestLocationPermissions();
    }

    private void onBackgroundLocationDenied(DialogInterface dialog, int which) {
        dialog.dismiss();

        openMapFragment();
    }


    private void showLocationRationale() {
        new MaterialDialog.Builder(getActivity())
                .title("Location permission required")
                .content("Please allow game ping app to access your location in order to enable this feature.")
                .positiveText(R.string.button_allow)
                .onPositive((dialog1, which) -> {
                    onLocationRationaleAccepted(dialog1, which);
                })
                .positiveColor(ContextCompat.getColor(getActivity(), R.color.selectedMenuItemColor))
                .negativeText(R.string.button_deny)
                .negativeColor(ContextCompat.getColor(getActivity(), R.color.selectedMenuItemColor))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, for any request code. If granted, the
        // background-location step follows; otherwise the map opens anyway, so every completed
        // request leads to the map.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestBackgroundLocation();
        } else {
            openMapFragment();
        }
    }

    public void setGame(Game game) {
        this.game = game;
    }

    /**
     * The caller must still call setGame and set listener before the fragment is shown.
     */
    public static ServerFragment newInstance() {
        ServerFragment fragment = new ServerFragment();
        fragment.clearAdapter();
        return fragment;
    }
}
