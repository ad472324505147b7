package com.galvitro.eventlistener;

/**
 * Listener for a pull past the top of an OverScrollableScrollView (pull to refresh).
 */
public interface OnOverScrollRefreshListener {
    /**
     * Called when the user has pulled far enough to ask for a refresh.
     */
    void onRefresh();
}
