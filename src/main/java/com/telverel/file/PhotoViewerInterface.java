/*
 * Operations a photo viewer offers for slideshow control, camera mode and rotating the shown
 * picture.
 */
package com.telverel.file;

public interface PhotoViewerInterface {
	public void startSlideShow();
	public void stopSlideShow();
	public boolean isSlideShowMode();
	public boolean isCameraMode();
	public void setCameraMode(boolean cameraMode);
	public void rotatePicture();
}
