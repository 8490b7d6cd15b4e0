// Stand-in for the Google Maps renderer: the map's projection, as far as its visible region.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {

    private final VisibleRegion visibleRegion;

    Projection(LatLngBounds latLngBounds) {
        visibleRegion = new VisibleRegion(latLngBounds);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
