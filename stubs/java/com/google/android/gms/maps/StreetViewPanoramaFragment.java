// Stand-in for the Maps StreetViewPanoramaFragment (com.google.android.gms.maps, not served; the served 17.0.0
// lacks getStreetViewPanorama()), written from its callers. Usable with <fragment android:name=...>; its view is
// an empty FrameLayout and getStreetViewPanorama() gives this fragment's StreetViewPanorama.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class StreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public StreetViewPanoramaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public StreetViewPanorama getStreetViewPanorama() {
        return panorama;
    }
}
