package com.telverel.screenmirroring.mvvm;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * One captured frame handed from an ImageCapModel to its ScreenCapListener. pFB must be
 * array-backed. rectIB is inclusive, so the frame is rectIB.width() + 1 by rectIB.height() + 1
 * pixels; the H.264 path does not use it.
 */
public class ImageBlock {
    public ByteBuffer pFB = null;
    public int lBytes = 0;
    public Rect rectIB = new Rect();
}
