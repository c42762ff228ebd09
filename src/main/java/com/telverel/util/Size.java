package com.telverel.util;

/**
 * A width (cx) and a height (cy) in pixels.
 */
public class Size {
    public int cx;
    public int cy;

    public Size(int cx, int cy) {
        this.cx = cx;
        this.cy = cy;
    }
}
