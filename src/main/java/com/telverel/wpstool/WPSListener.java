/*
 * Callback contract for playback start and stop and their completions, login and logout results,
 * connection close, an error signal, full-frame requests and resolution changes. Both completion
 * callbacks carry an auto-reconnect flag and an exception.
 */
package com.telverel.wpstool;

public interface WPSListener
{
	public void onStartPlayImage(byte split);
	public void onStartPlayImageDone(boolean autoReconnect, Exception e, int id);
	public void onStopPlayImage();
	public void onStopPlayImageDone(final boolean autoReconnect, final Exception e);
	public void onSendIBError();
	public void onRequestFullFrame();
	public void onLoginDone(String ip, WPSManager.STATUS status, int errorCode);
	public void onLogOutDone();
	public void onConnectClose();
	public void onResolutionChanged(int width, int height);
	
}
