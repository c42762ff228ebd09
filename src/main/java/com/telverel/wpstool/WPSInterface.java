/*
 * Contract for starting image playback with a byte argument or from a long click, stopping it, and
 * two playback settings.
 */
package com.telverel.wpstool;

public interface WPSInterface
{

	public void startPlayImage(byte UpLeft);
	public void startLongClickPlayImage();
	public void stopPlayImage();
	public void setAutoPlay();
	public void setDontStopPlayImageBeforeOnDestroyView();
}
