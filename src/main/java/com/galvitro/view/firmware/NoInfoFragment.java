package com.galvitro.view.firmware;

import android.app.Fragment;

/**
 * The Fragment shown while neither the camera's firmware nor the published firmware is known:
 * first while both are being fetched, and for good when both fetches fail. It shows nothing.
 */
public class NoInfoFragment extends Fragment {

    public static NoInfoFragment newInstance() {
        return new NoInfoFragment();
    }

    public NoInfoFragment() {
    }
}
