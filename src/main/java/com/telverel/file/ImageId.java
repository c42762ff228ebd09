/*
 * Pairs an integer image id with the image's original file path.
 */
package com.telverel.file;

public class ImageId {

	public ImageId(int id, String oriPath){
		imgId = id;
		originalPath = oriPath;
	}
	
	public int imgId = 0;
	public String originalPath = "";
}
