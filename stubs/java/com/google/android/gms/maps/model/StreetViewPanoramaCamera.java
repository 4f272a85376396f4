// Stand-in for the Maps StreetViewPanoramaCamera (com.google.android.gms.maps.model, not served), written from its callers.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Kept as given; Maps rejects tilt outside -90..90 and wraps bearing into 0..360.
     */
    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static class Builder {
        public float zoom;
        public float tilt;
        public float bearing;

        public Builder(StreetViewPanoramaCamera previous) {
            zoom = previous.zoom;
            tilt = previous.tilt;
            bearing = previous.bearing;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(zoom, tilt, bearing);
        }
    }
}
