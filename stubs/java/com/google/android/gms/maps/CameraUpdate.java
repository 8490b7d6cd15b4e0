// Stand-in for the Google Maps renderer: a camera move, kept as its target and zoom, or as the
// bounds to fit (then the target is their centre and the zoom 0, as nothing computes the fit).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * The bounds to fit, or null for a move to a point.
     */
    public LatLngBounds getBounds() {
        return bounds;
    }
}
