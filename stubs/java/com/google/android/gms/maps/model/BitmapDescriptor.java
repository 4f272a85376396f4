// Stand-in for the Maps BitmapDescriptor (com.google.android.gms.maps.model, not served), written from its callers.
// It only keeps the marker hue it was made with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
