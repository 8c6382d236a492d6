/*
 * Shows the last seven days of stored network scores as coloured markers on a Google map, with a
 * detail dialog for each marker. onViewCreated starts a background thread that runs loadScores.
 * That method reads video and page-load scores from the database, merges them by timestamp and by
 * closeness in time, keeps one entry per location and stores the result in scoresByTime. zoomMap,
 * called from outside, checks the location permission and may show a dialog asking for it or
 * saying there is too little data, then asks the child map fragment for its map. onMapReady copies
 * scoresByTime under the fragment's lock, adds one marker per item, records each marker's item in
 * markerScores and frames the camera; tapping a marker opens showScoreDialog.
 */
package com.obrazo.ui.fragments;

import android.Manifest;
import android.animation.Animator;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.obrazo.R;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.PageLoadScore;
import com.obrazo.sdk.database.VideoLoadScore;
import com.obrazo.ui.widgets.ArcProgressBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class QualityMapFragment extends Fragment {

    public List<MapItem> list;

    /**
     * Filled by loadScores on a background thread, keyed by measurement timestamp; copied under
     * the fragment's lock when the map becomes ready.
     */
    final Map<Long, MapItem> scoresByTime = new HashMap<>();

    /**
     * Maps each exact coordinate to the timestamp of the single entry kept for it in scoresByTime;
     * loadScores uses it to replace an older entry at the same spot.
     */
    final Map<LatLng, Long> timestampByLocation = new HashMap<>();

    /**
     * Lets showScoreDialog find the item behind a tapped marker; it is refilled on each
     * onMapReady.
     */
    final Map<Marker, MapItem> markerScores = new HashMap<>();

    /**
     * Gathers every marker position passed through createMarkerOptions and lives as long as the
     * fragment, so points from each onMapReady call accumulate in it.
     */
    final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    /**
     * Returning false from the handler lets the map also run its default marker behaviour, which
     * shows the marker's info window and centres on it.
     */
    private final GoogleMap.OnMarkerClickListener markerClickListener = mithrilMarker -> showScoreDialog(mithrilMarker);

    private final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Markers of an earlier call go with their lookup entries, so each marker on the map
            // has its item.
            googleMap.clear();
            markerScores.clear();
            // A copy taken while loadScores is not changing the scores.
            Map<Long, MapItem> scores;
            synchronized (QualityMapFragment.this) {
                scores = new HashMap<>(scoresByTime);
            }

            if (scores.isEmpty())
                return;

            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.setOnMarkerClickListener(markerClickListener);

            for (Map.Entry<Long, MapItem> entry : scores.entrySet()) {
                MapItem touchedScore =  entry.getValue();
                MarkerOptions markerOptions = createMarkerOptions(touchedScore);
                Marker mithrilMarker = googleMap.addMarker(markerOptions);

                markerScores.put(mithrilMarker, touchedScore);
            }
            // Because of the early return on empty scores, createMarkerOptions has included at
            // least one point by now; build throws IllegalStateException when no point was
            // included.
            LatLngBounds bounds = boundsBuilder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // The padding is a tenth of the screen width, e.g. 108 px on a 1080 px screen, and it
            // applies on every side of the bounds.
            double padding = 0.1;
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (width * padding)), new GoogleMap.CancelableCallback() {

                @Override
                public void onFinish() {
                    // After all markers are framed, the camera zooms out four more levels, e.g.
                    // from 12 to 8, so the surroundings show around them.
                    float zoom = 4;
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - zoom));
                }

                @Override
                public void onCancel() {
                }
            });
        }
    };

    // Requests location permission if neither fine nor coarse location is granted.
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
        }
    }

    private void showNotEnoughDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Not enough data to display");
        builder.setMessage("Come back later. You will be able to see network performance once we collect enough data around you");
        builder.show();
    }

    private void showLocationPermissionDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(
                getActivity())
                .title("Location permission required")
                .content("Please allow game ping app to access your location in order to enable this feature.")
                .positiveColor(ContextCompat.getColor(getActivity(), R.color.selectedMenuItemColor))
                .negativeColor(ContextCompat.getColor(getActivity(), R.color.selectedMenuItemColor))
                .positiveText(R.string.button_allow)
                .negativeText(R.string.button_deny)
                .onPositive((dialog, which) -> {
                    onLocationPermissionPositive(dialog, which);
                });
        builder.show();
    }

    /**
     * Shows the dialog only when no items are stored in scoresByTime.
     */
    private void showNotEnoughDataIfEmpty() {
        if (scoresByTime.isEmpty()) {
            showNotEnoughDataDialog();
        }
    }

    @NotNull
    private MarkerOptions createMarkerOptions(MapItem touchedScore) {
        LatLng latLng = new LatLng(touchedScore.latitude, touchedScore.longitude);
        boundsBuilder.include(latLng);
        if (touchedScore.latencyWeb > 10) {
            touchedScore.latencyWeb = 10;
        }
        if (touchedScore.latencyVideo > 10) {
            touchedScore.latencyVideo = 10;
        }
        double res = 0;
        if (touchedScore.latencyVideo < 1) {
            res = touchedScore.latencyWeb;
        } else if (touchedScore.latencyWeb < 1) {
            res = touchedScore.latencyVideo;
        } else {
            res = (touchedScore.latencyVideo + touchedScore.latencyWeb) / 2;
        }

        DecimalFormat d = new DecimalFormat("#.00");
        return new MarkerOptions()
                .position(latLng)
                .snippet(DateFormat.format("dd-MM-yyyy HH:mm", touchedScore.timestamp).toString())
                .title("Score: " + d.format(res))
                .icon(BitmapDescriptorFactory.defaultMarker(getMarkerColor(res)));
    }

    /**
     * Looks up the item for the tapped marker and fills a custom dialog with two arc gauges, one
     * for web and one for video. Each score picks its label by threshold: 9 and up is excellent
     * with a one-shot animation, 7 and up is good, 4 and up is fair, and anything lower is poor;
     * e.g. 8.5 shows good in the good colour. A score of 0 or less hides its container.
     */
    private boolean showScoreDialog(Marker marker) {

        MapItem touchedScore = markerScores.get(marker);

        final Dialog dialog = new Dialog(getContext());

        dialog.setContentView(R.layout.quality_dialog_view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ArcProgressBar browsingProgress = dialog.findViewById(R.id.web_browsing_score);
        ArcProgressBar streamingProgress = dialog.findViewById(R.id.video_streaming_score);
        LottieAnimationView animationView2 = dialog.findViewById(R.id.web_browsing_animation);
        LottieAnimationView animationView3 = dialog.findViewById(R.id.video_streaming_animation);
        View videoStreamingContainer = dialog.findViewById(R.id.video_conteiner);
        View webBrowsingContainer = dialog.findViewById(R.id.web_conteiner);
        ImageView closeDialogView = dialog.findViewById(R.id.close_button);
        closeDialogView.setOnClickListener(view -> dismissDialog(dialog, view));
        TextView browsingMark = dialog.findViewById(R.id.web_browsing_mark);
        TextView streamingMark = dialog.findViewById(R.id.video_streaming_mark);
        TextView infoText = dialog.findViewById(R.id.info_text);

        infoText.setText("Measured: " + DateFormat.format("HH:mm E dd MMM yyyy", touchedScore.timestamp).toString());

        if (touchedScore.latencyVideo > 0) {
            videoStreamingContainer.setVisibility(View.VISIBLE);
        } else {
            videoStreamingContainer.setVisibility(View.GONE);
        }
        if (touchedScore.latencyWeb > 0) {
            webBrowsingContainer.setVisibility(View.VISIBLE);
        } else {
            webBrowsingContainer.setVisibility(View.GONE);
        }

        browsingProgress.setCurrentValues((float) touchedScore.latencyWeb);
        if (touchedScore.latencyWeb >= 9) {
            browsingMark.setText(getString(R.string.excellent));
            browsingProgress.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));

            animationView2.setMinProgress(0.0f);
            animationView2.setRepeatMode(LottieDrawable.RESTART);
            // With a repeat count of 0 the animation plays once, and the listener hides its view
            // when it ends or is cancelled, leaving only the gauge.
            animationView2.setRepeatCount(0);
            animationView2.playAnimation();
            animationView2.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animationView2.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animationView2.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else if (touchedScore.latencyWeb >= 7) {
            browsingMark.setText(getString(R.string.good));
            browsingProgress.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));
        } else if (touchedScore.latencyWeb >= 4) {
            browsingMark.setText(getString(R.string.fair));
            browsingProgress.setArcColor(ContextCompat.getColor(getActivity(), R.color.fair_color));
        } else {
            browsingMark.setText(getString(R.string.poor));
            browsingProgress.setArcColor(ContextCompat.getColor(getActivity(), R.color.poor_color));
        }

        streamingProgress.setCurrentValues((float)  touchedScore.latencyVideo);
        if (touchedScore.latencyVideo >= 9) {
            streamingMark.setText(getString(R.string.excellent));
            streamingProgress.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));

            animationView3.setMinProgress(0.0f);
            animationView3.setRepeatMode(LottieDrawable.RESTART);
            // Same one-shot play-then-hide as the web animation.
            animationView3.setRepeatCount(0);
            animationView3.playAnimation();
            animationView3.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animationView3.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animationView3.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else if (touchedScore.latencyVideo >= 7) {
            streamingMark.setText(getString(R.string.good));
            streamingProgress.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));
        } else if (touchedScore.latencyVideo >= 4) {
            streamingMark.setText(getString(R.string.fair));
            streamingProgress.setArcColor(ContextCompat.getColor(getActivity(), R.color.fair_color));
        } else {
            streamingMark.setText(getString(R.string.poor));
            streamingProgress.setArcColor(ContextCompat.getColor(getActivity(), R.color.poor_color));
        }

        dialog.show();
        return false;
    }

    /**
     * Runs on the thread started in onViewCreated. It is synchronized on the fragment and so
     * shares a lock with the copy in onMapReady, which therefore never sees the maps while they
     * are being rebuilt.
     */
    private synchronized void loadScores() {
        // 604800000 ms is seven days, so only scores from the last week are read.
        long timeFrom = System.currentTimeMillis() - 604800000L;
        List<VideoLoadScore> videoLoadScores = DatabaseClient.getAppDatabase().videoScoreDao().getAllFromTimeVideoMetric(timeFrom);
        List<PageLoadScore> pageLoadScores = DatabaseClient.getAppDatabase().pageLoadScoreDAO().getAllFromTimeMetric(timeFrom);

        // A TreeMap, so the pass below walks the items in ascending timestamp order.
        Map<Long, MapItem> allScores = new TreeMap<>();

        scoresByTime.clear();
        timestampByLocation.clear();

        for (VideoLoadScore score : videoLoadScores) {
            // Entries whose latitude is exactly 0.0, or whose score is 1 or less, are skipped.
            if (score.latitude != 0.0 && score.score > 1 ) {
                MapItem item = new MapItem();
                item.latencyVideo = score.score;
                item.latitude = score.latitude;
                item.longitude = score.longitude;
                item.timestamp = score.timestamp;

                // A video score and a page score with the same timestamp merge into one item that
                // carries both scores.
                if (allScores.containsKey(item.timestamp)) {
                    MapItem existing = allScores.get(score.timestamp);
                    existing.latencyVideo = item.latencyVideo;
                    allScores.put(existing.timestamp, existing);
                } else {
                    allScores.put(item.timestamp, item);
                }
            }
        }
        for (PageLoadScore score : pageLoadScores) {
            if (score.latitude != 0.0 && score.score > 1) {
                MapItem item = new MapItem();
                item.latencyWeb = score.score;
                item.latitude = score.latitude;
                item.longitude = score.longitude;
                item.timestamp = score.timestamp;

                if (allScores.containsKey(item.timestamp)) {
                    MapItem existing = allScores.get(score.timestamp);
                    existing.latencyWeb = item.latencyWeb;
                    allScores.put(existing.timestamp, existing);
                } else {
                    allScores.put(item.timestamp, item);
                }
            }
        }

        long lastTimestamp = 0L;
        for (long timestamp : allScores.keySet()) {

            MapItem score = allScores.get(timestamp);
            // An item less than 150000 ms (2.5 minutes) after the previous kept item replaces it
            // and takes over any score it lacks. E.g. video 6 at t and web 8 at t + 100000 become
            // one item at t + 100000 with both scores, and the item at t is removed.
            if (score.timestamp - lastTimestamp < 150000) {
                MapItem last = scoresByTime.get(lastTimestamp);

                if (score.latencyWeb < 1 && last.latencyWeb > 1) {
                    score.latencyWeb = last.latencyWeb;
                }
                if (score.latencyVideo < 1 && last.latencyVideo > 1) {
                    score.latencyVideo = last.latencyVideo;
                }

                scoresByTime.remove(lastTimestamp);
            }

            LatLng location = new LatLng(score.latitude, score.longitude);

            // Only one item is kept per exact coordinate; a newer item removes the older one from
            // both maps before it is stored.
            if (timestampByLocation.containsKey(location)) {

                long storedTime = timestampByLocation.get(location);

                if (storedTime >= score.timestamp) {
                    return;
                }

                long storedTimestamp = timestampByLocation.get(location);

                scoresByTime.remove(storedTimestamp);

                timestampByLocation.remove(location);
            }

            timestampByLocation.put(location, score.timestamp);

            scoresByTime.put(score.timestamp, score);

            lastTimestamp = score.timestamp;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is the coarse location permission given the
        // order in which the permissions were requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showNotEnoughDataIfEmpty();
        }
    }

    private void onLocationPermissionPositive(MaterialDialog dialog, DialogAction which) {
        requestLocationPermission();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The database is read off the main thread. Markers come only from onMapReady through
        // zoomMap, which draws whatever this thread has stored by then.
        Thread thread = new Thread(QualityMapFragment.this::loadScores);
        thread.start();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_maps, container, false);
    }

    /**
     * Must be called while the fragment is attached, since it uses getContext. Without a location
     * permission it offers to request one; with one, it warns when there is no data. In both cases
     * it asks the child map fragment with id map for its GoogleMap, whose callback draws the
     * markers.
     */
    public void zoomMap() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            showLocationPermissionDialog();
        } else {
            showNotEnoughDataIfEmpty();
        }
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(mapReadyCallback);
        }
    }

    /**
     * The thresholds are strict: a score of exactly 7.00 gets yellow and exactly 4.00 gets red.
     */
    private float getMarkerColor(double score) {
        if (score > 7) {
            return BitmapDescriptorFactory.HUE_GREEN;
        } else if (score > 4) {
            return BitmapDescriptorFactory.HUE_YELLOW;
        } else {
            return BitmapDescriptorFactory.HUE_RED;
        }
    }

    /**
     * Closes the marker dialog from its close button; the clicked view is not used.
     */
    private static void dismissDialog(@NonNull Dialog dialog, View view) {
        dialog.dismiss();
    }
}
