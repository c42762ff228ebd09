/*
 * Callback contract that reports the completion of video play, stop and pause/resume as int
 * results, plus a stop that carries an int reason.
 */
package com.telverel.wpstool;

public interface VideoEventListener
{
	public void onPlayVideoDone(final int result);
	public void onStopVideoDone(final int result);
	public void onPauseResumeVideoDone(final int result);
	public void onStop(final int reason);
}
