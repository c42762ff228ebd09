/*
 * Mutable holder of capture and encoding settings with defaults. MediaPjScreenCap reads the
 * virtual-display size and bit rate from it.
 */
package com.telverel.screenmirroring.mvvm;

public class MirroringProperties {
    //Capture format
    public boolean bUseNativeAudioCap = true;

	public boolean bGetFrameDirectly = false;
	public boolean mAutoDisableGetJpegDirectly = false;

	public boolean bEnableScanDirtyRect = false;
	
	public int nQuality = 85;
	public int nResolution = 640; // smallest edge
	
	public boolean bUseH264 = false;
	public boolean bUseMediaCodec = false;
	public boolean bUseKitkat264 = false;
	public int vdWidth = 1280;
	public int vdHeight = 720;
	public int vdBitRate = 4000000;
	
	public int  mRotateDegree = 0; //0:Portrait 90:Landscape
	public boolean mAutoRotate = true;
	public int  mDeviationAngle = 0;
	public int  mDeOverscanWidth = 0;
	public int  mDeOverscanHeight = 0;
	
	
	public int  mEnlargeFactor =  1;
	/**
	 * Copied once when the object is created, so later changes to mEnlargeFactor do not update it.
	 */
	public float mResizeFactor = mEnlargeFactor;
	public int mHardScalarQuality = 1;

	public int mProtocolType = 10;
}
