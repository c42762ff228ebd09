/*
 * Integer constants for protocol types and video codec formats; the values are spaced and not
 * consecutive, so compare against the named constants rather than ranges.
 */
package com.telverel.mirrorop2sdk.util;

public class Property {

	public static final class ProtocolTypeEnum{
		public static final int PT_UNKNOWN = 0;
		public static final int PT_MirrorOp1 = 10;
		public static final int PT_UnifiedProtocol = 20;	
		public static final int PT_MirrorOp2UPC = 30;		
	}
	public static final class VIDEO_CODEC_FORMAT{
		public static final int VCD_UNKNOWN = 0;
		public static final int VCD_JPEG = 4;
		public static final int VCD_H264 = 7;
		public static final int VCD_H265 = 8;
	}
}
