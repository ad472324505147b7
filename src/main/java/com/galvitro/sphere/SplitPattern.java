package com.galvitro.sphere;

/**
 * Screen layouts: full screen or two panes, each in a normal or VR form.
 */
public enum SplitPattern {
    FullScreen,
    TwoPane,
    VRFullScreen,
    VRTwoPane
}
