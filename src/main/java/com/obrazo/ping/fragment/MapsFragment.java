/*
 * Shows a game's stored latency records on a Google map, with one marker per distinct coordinate.
 * onViewCreated requests the map, reads the records for gameName from the database and groups them
 * by exact LatLng into markersByPosition. When the map is ready, each group is sorted by ascending
 * latency so that its first record gives the marker's title, time and color; the camera fits all
 * markers and then zooms out. Tapping a marker opens a dialog listing that group's records, and
 * with no records the user is told so and leaves the screen on OK.
 */
package com.obrazo.ping.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obrazo.R;
import com.obrazo.ping.data.LocationAdapter;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.GameLatency;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MapsFragment extends Fragment {
    /**
     * Must be set before the view is created; it selects which latency records are loaded.
     */
    public String gameName;
    public List<GameLatency> list;

    /**
     * Keys are exact coordinates, so records differing by the smallest fraction of a degree get
     * separate markers.
     */
    final Map<LatLng, List<GameLatency>> markersByPosition = new HashMap<>();
    /**
     * Filled by createMarkerOptions as markers are added, so it only holds points once onMapReady
     * has placed them.
     */
    final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    private final OnMapReadyCallback mapReadyCallback =
            new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The empty check also keeps boundsBuilder.build from running with no points,
                    // which throws IllegalStateException.
                    if (markersByPosition.isEmpty()) {
                        showNotEnoughDataDialog();
                    } else {
                        googleMap.getUiSettings().setZoomControlsEnabled(true);
                        googleMap.setOnMarkerClickListener(markerClickListener);

                        for (Map.Entry<LatLng, List<GameLatency>> entry : markersByPosition.entrySet()) {
                            List<GameLatency> value = entry.getValue();
                            // Sorts the stored list in place, so index 0 is the best ping and the
                            // marker dialog later shows the same records lowest first.
                            Collections.sort(value, (first, second) -> first.latency.compareTo(second.latency));
                            googleMap.addMarker(createMarkerOptions(value));
                        }

                        LatLngBounds bounds = boundsBuilder.build();

                        int width = getResources().getDisplayMetrics().widthPixels;
                        int height = getResources().getDisplayMetrics().heightPixels;

                        // Padding is a tenth of the screen width, e.g. 1080 px gives 108 px.
                        int padding = (int) (width * 0.10);

                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                // Once the fit finishes, zooms out four levels from the fitted
                                // zoom, e.g. 10 becomes 6.
                                googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 4f));
                            }

                            @Override
                            public void onCancel() {
                                // Nothing
                            }
                        });
                    }
                }
            };

    /**
     * Assigned in the constructor; onMapReady reads it only when the map calls back, by which time
     * it is set.
     */
    private final GoogleMap.OnMarkerClickListener markerClickListener;

    public MapsFragment() {
        markerClickListener = this::onMarkerClick;
    }

    @NotNull
    private MarkerOptions createMarkerOptions(List<GameLatency> value) {
        // The list is sorted before this call, so element 0 is the lowest latency, and every
        // record in the group shares this coordinate.
        LatLng latLng = new LatLng(value.get(0).latitude, value.get(0).longitude);
        boundsBuilder.include(latLng);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(
                        latLng)
                .snippet(DateFormat.format("dd-MM-yyyy HH:mm", value.get(0).timestamp).toString())
                .title("Best ping: " + value.get(0).latency)
                .icon(BitmapDescriptorFactory.defaultMarker(
                        getMarkerHue(value.get(0).latency)));
        return markerOptions;
    }

    private float getMarkerHue(Float latency) {
        // On BitmapDescriptorFactory's hue scale, 120 is green, 60 yellow and 0 red; e.g. 95 fails
        // the first test and passes the second, giving yellow. The cut-offs match the server
        // detail cards.
        if (latency < 80) {
            return 120;
        } else if (latency < 150) {
            return 60;
        } else {
            return 0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_maps, container, false);
    }

    private boolean onMarkerClick(Marker marker) {
        // The marker was placed at the group's own coordinate, so its position finds the same
        // list.
        List<GameLatency> items = markersByPosition.get(marker.getPosition());
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.assignment_dialog_list_view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ListView listView = dialog.findViewById(R.id.lv_assignment_users);
        TextView name = dialog.findViewById(R.id.server_name_popup_title);
        TextView ping = dialog.findViewById(R.id.server_ping_popup_title);
        name.setText("Server:");
        ping.setText("Ping (ms):");

        LocationAdapter adapter = new LocationAdapter(getContext(), R.layout.item_lit_location, items);
        listView.setAdapter(adapter);
        dialog.show();
        // Returning false lets the map also run its default tap handling, showing the info window
        // and centering on the marker.
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(mapReadyCallback);
        }

        list = DatabaseClient
                .getAppDatabase()
                .gameLatencyDAO()
                .getLatencies(gameName);

        // Two records with equal latitude and longitude land in one list and share one marker; the
        // put in the else branch stores the same list object again.
        for (GameLatency item : list) {
            LatLng latLng = new LatLng(item.latitude, item.longitude);
            if (!markersByPosition.containsKey(latLng)) {
                List<GameLatency> items = new ArrayList<>();
                items.add(item);
                markersByPosition.put(latLng, items);
            } else {
                List<GameLatency> items = markersByPosition.get(latLng);
                items.add(item);
                markersByPosition.put(latLng, items);
            }
        }
    }

    private void showNotEnoughDataDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("Not enough data to display")
                .setMessage("Come back later. You will be able to see network performance once we collect enough data around you")
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onNotEnoughDataDismissed(dialogInterface, i)).show();
    }

    private void onNotEnoughDataDismissed(DialogInterface dialogInterface, int i) {
        // Leaving through the back action closes this screen, since it has nothing to show.
        getActivity().onBackPressed();
    }
}
