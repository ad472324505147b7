package com.galvitro.view;

import android.app.Fragment;

/**
 * Capture method setting screen for bracket shooting. The brackets are edited on the bracket
 * shooting screen (BracketModeActivity), so this screen has no rows of its own.
 */
public class BracketSettingFragment extends Fragment {

    /**
     * Get Bracket setting Instance
     *
     * @return Bracket setting Instance
     */
    public static BracketSettingFragment getInstance() {
        return new BracketSettingFragment();
    }

    public BracketSettingFragment() {
    }
}
