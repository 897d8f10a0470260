/*
 * Fills an osmdroid info window layout with the marker's title and snippet each time it opens, and
 * the listener set once in the constructor closes the bubble on any tap.
 */
package com.example.terredememoire;

import android.view.View;
import android.widget.TextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Bubble over a marker showing its title and snippet; a tap on it closes it.
 */
public class CustomMarkerInfoWindow extends InfoWindow {

    public CustomMarkerInfoWindow(MapView mapView) {
        super(R.layout.custom_info_window, mapView);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onOpen(Object item) {
        // The item must be a Marker, or the cast throws ClassCastException.
        Marker marker = (Marker) item;
        ((TextView) mView.findViewById(R.id.titreInfoWindow)).setText(marker.getTitle());
        ((TextView) mView.findViewById(R.id.resumeInfoWindow)).setText(marker.getSnippet());
    }

    /**
     * Nothing to release, since the views are refilled on every open.
     */
    @Override
    public void onClose() {
    }
}
