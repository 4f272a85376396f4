// Stand-in for the Maps StreetViewPanorama (com.google.android.gms.maps, not served; no renderer), written from its callers.
// Shows nothing: it keeps the camera, position and options it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public class StreetViewPanorama {
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0, 0, 0);
    private LatLng position;
    private int radius;
    private boolean streetNamesEnabled = true;

    StreetViewPanorama() {
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
    }

    public void setPosition(LatLng position, int radius) {
        this.position = position;
        this.radius = radius;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
    }
}
