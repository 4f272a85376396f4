// Stand-in for the Maps OnMapReadyCallback (com.google.android.gms.maps, not served), written from its callers.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
