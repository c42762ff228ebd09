/*
 * Declares enums for a tri-state flag, frame encoding formats (taken by
 * FrameBufferBase.SetSelectFmt) and capture status, with no logic.
 */
package com.telverel.screenmirroring.wps;

public class IBClient
{

	public static enum TRI_BOOL
	{
		TRUE,
		INDETERMINATE,
		FALSE
	}

	// IB Code Frame Format
	public static enum IB_FORMAT
	{
		BMP_FMT,
		RLE_FMT,
		LZO_FMT,
		XLZO_FMT,
		JPEG_FMT,
		LZH_FMT,
		RESERVCED_FMT,	// reserved
		H264_FMT
	}

	// Capture Status
	public static enum IB_STATUS
	{
		STATUS_STOP,
		STATUS_PLAY,
		STATUS_PAUSE,
		STATUS_DISCONNECTED
	}

}
