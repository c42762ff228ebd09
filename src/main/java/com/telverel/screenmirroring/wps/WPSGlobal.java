package com.telverel.screenmirroring.wps;

/**
 * Process-wide flags of the screen capture path, shared by MainActivity, MirroringViewModel,
 * FunctionListItem and ScreenMirroringFragment.
 */
public class WPSGlobal {
	/**
	 * True when the screen is captured through MediaProjection (API 21 and above). MainActivity
	 * sets it at start.
	 */
	public static boolean bUseMediaProjection = false;

	/**
	 * True only when the app holds system-level mirroring rights. A normal app never gains them.
	 */
	public static boolean bGainSysMirroring = false;

	/**
	 * True while the mirroring view model is reconfiguring the capture after a rotation.
	 */
	public static boolean mRotating = false;

	/**
	 * True when the device audio is sent along with the mirrored screen.
	 */
	public static boolean bAudioProjection = false;
}
