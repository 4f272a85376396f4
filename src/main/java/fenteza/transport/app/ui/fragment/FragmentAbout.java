package fenteza.transport.app.ui.fragment;

import android.app.Fragment;

/**
 * Kept only as the type of a field in ActivityHome; no drawer position opens it.
 */
public class FragmentAbout extends Fragment {

    public FragmentAbout() {
    }
}
