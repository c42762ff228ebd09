package com.telverel.screenmirroring.mvvm;

import com.telverel.util.WPSException;

import java.nio.IntBuffer;

/**
 * Base of the capture sources that MirroringViewModel sends from (screen through MediaProjection,
 * camera preview). onInit stores the mirroring properties and marks the model initiated; onRelease
 * clears that mark, so the next start reads the settings again.
 */
public abstract class ImageCapModel {

    /**
     * Receives the captured frames. pixels is unused by the current sources and passed as null.
     */
    public interface ScreenCapListener {
        int onScreenChanged(ImageBlock imgBlock, byte[] pixels) throws WPSException;

        int onStartError(int errorCode);
    }

    public boolean mInitiated = false;
    protected MirroringProperties mMirroringProps = null;

    public int onInit(MirroringProperties mirroringProps) {
        mMirroringProps = mirroringProps;
        mInitiated = true;
        return 0;
    }

    public void onRelease() {
        mInitiated = false;
    }

    /**
     * Rotation the source has to apply to its frames, for sources that do not follow the display
     * themselves (selfHandleOrientation false).
     */
    public void setDegree(int degree) {
        if (mMirroringProps != null) {
            mMirroringProps.mRotateDegree = degree;
        }
    }

    public MirroringProperties getMirroringProperties() {
        return mMirroringProps;
    }

    public void setMirroringProperties(MirroringProperties mirroringProps) {
        mMirroringProps = mirroringProps;
    }

    /**
     * Works out the capture size and the size to negotiate for the requested nWidth x nHeight.
     * Each result is written at index 0 of its buffer.
     */
    public abstract void getCapResolution(int nWidth, int nHeight, byte split, boolean bForceChange,
                                          IntBuffer pCapWidth, IntBuffer pCapHeight, IntBuffer pNegWidth, IntBuffer pNegHeight);

    public abstract int onStart(byte split, ScreenCapListener screenCapListener);

    public abstract int onSuspend();

    public abstract int getBitPerPixel();

    /** 4 = JPEG, 7 = H.264. */
    public abstract int getCodecFormat();

    public abstract int getPixelFormat();

    public abstract boolean selfHandleOrientation();
}
