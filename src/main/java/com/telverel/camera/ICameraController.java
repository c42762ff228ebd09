/*
 * Interface for switching the active camera and taking a picture.
 */
package com.telverel.camera;

import android.widget.ImageView;

public interface ICameraController {
	int switchCamera(boolean preivewChanged, byte cameraID);
	void takePicture(final ImageView preview);
}
