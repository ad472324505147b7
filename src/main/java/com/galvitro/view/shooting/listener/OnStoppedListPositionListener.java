package com.galvitro.view.shooting.listener;

/**
 * Called once the selector list settles; listPosition is zero-based.
 */
public interface OnStoppedListPositionListener {
    /**
     * The selector List stopped at the designated location
     *
     * @param listPosition index in the list.(0 origin)
     */
    public void onStopped(int listPosition);
}
