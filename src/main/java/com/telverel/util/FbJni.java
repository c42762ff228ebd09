package com.telverel.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.telverel.mirrorop.presenter.MOPGlobal;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The view frame buffer: frames of a View, scaled to getFbXRes() x getFbYRes(), copied into the
 * buffer given to initBuffer as R,G,B,X bytes (32 bpp; BGR565 at 16 bpp when VirtualFBImpl.m_format
 * is 4). VirtualFBMonitor takes each frame on the UI thread; called from another thread,
 * updateScreen waits up to 2 s for it and otherwise leaves the previous frame in the buffer.
 * A capture holds the class lock, so cleanUpFb never frees the view while a capture runs.
 */
public class FbJni {
    private static VirtualFBMonitor sMonitor = null;
    private static ByteBuffer sBuffer = null;
    private static int sBpp = 0;
    private static int sXRes = 0;
    private static int sYRes = 0;

    public static synchronized void initViewFb(float scale, View view) {
        sXRes = Math.round(view.getWidth() * scale);
        sYRes = Math.round(view.getHeight() * scale);
        sBpp = (VirtualFBImpl.m_format == 4) ? 16 : 32;
        sMonitor = new VirtualFBMonitor(view);
        sMonitor.setWidth(sXRes);
        sMonitor.setHeight(sYRes);
        Log.i(MOPGlobal.szLogTag, "FbJni::initViewFb " + sXRes + "x" + sYRes + "x" + sBpp);
    }

    /**
     * The camera's frames come from its preview (VirtualFBSurfaceView) as RGB565, so only the
     * geometry and the depth are kept.
     */
    public static synchronized void initCameraFb(float scale, View view) {
        sXRes = Math.round(view.getWidth() * scale);
        sYRes = Math.round(view.getHeight() * scale);
        sBpp = 16;
        sMonitor = null;
        Log.i(MOPGlobal.szLogTag, "FbJni::initCameraFb " + sXRes + "x" + sYRes + "x" + sBpp);
    }

    public static synchronized int getFbBpp() {
        return sBpp;
    }

    public static synchronized int getFbXRes() {
        return sXRes;
    }

    public static synchronized int getFbYRes() {
        return sYRes;
    }

    /**
     * The destination of updateScreen, getFbXRes() * getFbYRes() * getFbBpp() / 8 bytes.
     */
    public static synchronized void initBuffer(ByteBuffer buffer) {
        sBuffer = buffer;
    }

    public static void updateScreen() {
        final VirtualFBMonitor monitor;
        ByteBuffer dst;
        synchronized (FbJni.class) {
            monitor = sMonitor;
            dst = sBuffer;
        }
        if (monitor == null || dst == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            synchronized (FbJni.class) {
                monitor.run();
            }
        } else {
            final CountDownLatch done = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (FbJni.class) {
                            monitor.run();
                        }
                    } finally {
                        done.countDown();
                    }
                }
            });
            try {
                if (!done.await(2, TimeUnit.SECONDS)) {
                    Log.w(MOPGlobal.szLogTag, "FbJni::updateScreen no frame from the UI thread");
                    return;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ByteBuffer frame = monitor.getter();
        if (frame == null) {
            return;
        }
        frame = frame.duplicate();
        frame.rewind();
        frame.limit(Math.min(frame.limit(), dst.capacity()));
        dst.clear();
        dst.put(frame);
        dst.rewind();
    }

    public static synchronized void cleanUpFb() {
        if (sMonitor != null) {
            sMonitor.freeByteBuffer();
        }
        sMonitor = null;
        sBuffer = null;
    }
}
