/*
 * Callbacks that report the results of login, folder listing and file download requests, each with
 * a success flag.
 */
package com.telverel.cloud;

import java.util.ArrayList;

public interface OneDriveListener {
	public void onAuthDone(boolean isSuccess, Exception result);
	public void onGetListDone(boolean isSuccess, Exception result, ArrayList<DriveFileInfo> list);
	public void onDownloadDone(boolean isSuccess, String file, Exception result);
}
