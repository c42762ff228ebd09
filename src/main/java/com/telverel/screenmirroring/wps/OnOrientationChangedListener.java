package com.telverel.screenmirroring.wps;

/**
 * Callbacks from OrientationManager, run on the looper of the thread that called startListening.
 * Returning false leaves the side unaccepted, so the same callback fires again on the next
 * matching reading.
 */
public interface OnOrientationChangedListener {
    /**
     * Called when the display rotation has settled with the top side up.
     * Return true to accept the new orientation.
     */
    public boolean onTopUp();

    /**
     * Called when the display rotation has settled with the bottom side up.
     * Return true to accept the new orientation.
     */
    public boolean onBottomUp();

    /**
     * Called when the display rotation has settled with the left side up.
     * Return true to accept the new orientation.
     */
    public boolean onLeftUp();

    /**
     * Called when the display rotation has settled with the right side up.
     * Return true to accept the new orientation.
     */
    public boolean onRightUp();
}
