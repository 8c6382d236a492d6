/*
 * Shows one server's ping for a game and keeps pinging it while the screen is resumed. On view
 * creation it caches views, colors and the context, styles the chart, replays the server's stored
 * history as bars and looks up the matching stored metric. onResume starts a timer that pings on
 * an io thread, records each result on the server item and saves it through
 * ServerFragment.saveResults. A bar is then added and the stats refreshed on the main thread, and
 * onPause stops the timer. The game and server fields must be set before the view is created.
 */
package com.obrazo.ping.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obrazo.R;
import com.obrazo.ping.PingBarDataSet;
import com.obrazo.ping.data.ServerDetailItem;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.response.Game;
import com.obrazo.sdk.ping.AndroidPing;
import com.obrazo.sdk.ping.Ping;
import com.obrazo.sdk.ping.PingResult;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ServerDetailFragment extends Fragment {
    public Game game;
    BarDataSet dataSet;
    BarChart chart;
    BarData barData;
    /**
     * Looked up in onViewCreated before the chart is first filled, since addBarEntry and
     * setCardColorForPing read them.
     */
    int goodColor;
    int fairColor;
    int poorColor;
    TextView serverNameView;
    TextView amountView;
    TextView maxView;
    TextView minView;
    CardView avgCard;
    CardView minCard;
    CardView maxCard;

    public GamesFragment.OnBoardingListener listener;

    TextView gameNameView;
    ArrayList<BarEntry> entries = new ArrayList<>();
    private CompositeDisposable disposables = new CompositeDisposable();
    public ServerDetailItem server;
    /**
     * Stays null when no stored metric matches this game and server; it is passed to saveResults
     * as it is.
     */
    GameInfoMetric gameInfoMetric;
    TextView locationView;
    // Kept from view creation, so a ping that ends after the screen was left can still be saved.
    private Context context;

    private void addBarEntry(int value) {
        // The x value is the count before adding, so bars sit at 0, 1, 2 in arrival order; the
        // data set and BarData are rebuilt from the whole list each time.
        entries.add(new BarEntry(entries.size(), value));
        dataSet = new PingBarDataSet(entries, "");
        dataSet.setDrawValues(false);
        dataSet.setBarBorderWidth(0f);
        dataSet.setColors(goodColor, fairColor, poorColor);
        barData = new BarData(dataSet);
        // Bar width grows with the bar count: 1 bar gives 1 - 9.95/11, about 0.10, and 90 bars
        // give 1 - 9.95/100, about 0.90, nearing the full slot as data builds.
        barData.setBarWidth(1f - (9.95f / (entries.size() + 10)));
        chart.setData(barData);
    }

    private void configureChart() {
        // At most 100 x values are in view at once; touch, drag and zoom are all off, so the chart
        // is display only.
        chart.setVisibleXRangeMaximum(100);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);
        chart.setDrawBorders(false);
        chart.setHighlightFullBarEnabled(false);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        Legend legend = chart.getLegend();
        legend.setEnabled(false);
        Description description = chart.getDescription();
        description.setText("Time");
    }

    private void bindServerDetails() {
        String gameName = game.name;
        // The server name is set only together with the game name.
        if (gameName != null) {
            gameNameView.setText(gameName);
            serverNameView.setText(getString(R.string.ping_server) + server.name);
        }

        if (locationView != null) {
            locationView.setText(getString(R.string.ping_location) + server.location);
        }

        showPingStats(server.getAve(), server.getMin(), server.getMax());
        // With stored history each value becomes a bar in order; without it, the single current
        // ping is the only bar.
        if (server.history != null) {
            for (int i = 0; i < server.history.size(); i++) {
                addBarEntry(server.history.get(i));
            }
        } else {
            addBarEntry(server.ping);
        }
    }

    private void startPinging() {
        // The first ping fires after 100 ms, then every 5000 ms. The ping runs off the main thread
        // and the chart's new bar and redraw on it.
        Disposable disposable = Observable.interval(100, 5000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .map(this::pingServer)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::refreshChart)
                .subscribe();
        // Tracked so onPause can stop the timer; otherwise pings would keep running after the
        // screen is left.
        disposables.add(disposable);
    }

    private void refreshChart(Object pingedServer) throws Exception {
        // The emitted value is not used; the bar and stats are read back from the server item.
        addBarEntry(server.ping);
        chart.invalidate();
        showPingStats(server.getAve(), server.getMin(), server.getMax());
    }

    void setCardColorForPing(CardView card, int ping) {
        // Same cut-offs as the map markers: e.g. 120 fails the first test and passes the second,
        // giving fairColor, and 150 or above is poor.
        if (ping < 80) {
            card.setCardBackgroundColor(goodColor);
        } else if (ping < 150) {
            card.setCardBackgroundColor(fairColor);
        } else {
            card.setCardBackgroundColor(poorColor);
        }
    }

    void showPingStats(int ave, int min, int max) {
        amountView.setText(String.valueOf(ave));
        minView.setText(getString(R.string.ping_min, min));
        maxView.setText(getString(R.string.ping_max, max));
        setCardColorForPing(avgCard, ave);
        setCardColorForPing(minCard, min);
        setCardColorForPing(maxCard, max);
    }

    @Override
    public void onPause() {
        // clear, unlike dispose, leaves the container usable, so the timer added again in onResume
        // still runs.
        disposables.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new timer, whose first ping comes 100 ms later.
        startPinging();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_server_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        gameNameView = view.findViewById(R.id.game);
        serverNameView = view.findViewById(R.id.name);
        locationView = view.findViewById(R.id.location);
        amountView = view.findViewById(R.id.amount);
        maxView = view.findViewById(R.id.max);
        minView = view.findViewById(R.id.min);
        avgCard = view.findViewById(R.id.view);
        minCard = view.findViewById(R.id.min_view);
        maxCard = view.findViewById(R.id.max_view);

        chart = view.findViewById(R.id.chart1);
        // Stored for startPing, which runs on an io thread and uses it for strings and for saving.
        context = requireContext();

        goodColor = ContextCompat.getColor(view.getContext(), R.color.good_color);
        fairColor = ContextCompat.getColor(view.getContext(), R.color.fair_color);
        poorColor = ContextCompat.getColor(view.getContext(), R.color.poor_color);

        // configureChart and bindServerDetails run after chart and colors are assigned, since both
        // use them.
        configureChart();
        bindServerDetails();

        List<GameInfoMetric> servers = DatabaseClient
                .getAppDatabase()
                .gameInfoDAO()
                .getServerByName(game.name, server.url, false);

        if (!servers.isEmpty()) {
            gameInfoMetric = servers.get(0);
        }

        view.findViewById(R.id.info).setOnClickListener(this::onInfoClicked);

        ImageView icon = view.findViewById(R.id.icon);

        // subtitle is loaded as the image address, and the game_default drawable shows if loading
        // fails.
        if (!game.subtitle.isEmpty()) {
            Picasso.get()
                    .load(game.subtitle)
                    .error(R.drawable.game_default)
                    .into(icon);
        }
    }

    public ServerDetailItem startPing(String ip) {

        try {
            // Resolves server.url, which may be a host name or an address.
            InetAddress address = InetAddress.getByName(server.url);

            PingResult pingResult = Ping.onAddress(address)
                    .setTimeOutMillis(1000)
                    .doPing();

            // A time of zero or less from the first method falls back to AndroidPing, also with a
            // 1000 ms timeout, and its value is recorded as is.
            if (pingResult.getTimeTaken() > 0) {
                server.addNewPing((int) pingResult.getTimeTaken());
            } else {
                AndroidPing ping = new AndroidPing(address);
                ping.setTimeoutMs(1000);
                ping.run();
                server.addNewPing((int) ping.value);
            }

        } catch (Throwable t) {
            // Any failure, including an unknown host, records the UNREACHABLE value and sets the
            // description from the stored context.
            server.addNewPing(ServerDetailItem.UNREACHABLE);
            server.description = context.getString(R.string.ping_unreachable);
        }
        // Saving runs after every attempt, reachable or not, on the same io thread.
        ServerFragment.saveResults(
                server,
                gameInfoMetric,
                context
        );
        return server;
    }

    private void goBack() {
        requireActivity().onBackPressed();
    }

    /**
     * The interval tick is ignored; each tick pings the current server.
     */
    private Object pingServer(Object tick) throws Exception {
        return startPing(server.url);
    }

    private void onBackClicked(View view) {
        goBack();
    }

    private void onInfoClicked(View view) {
        // Step 3 of onboarding.
        listener.showOnBoarding(3);
    }
}
