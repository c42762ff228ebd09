// Stand-in for the document engine's file helpers (com.artifex.solib.FileUtils).
package com.artifex.solib;

import java.io.File;

public class FileUtils {
	/**
	 * Deletes a file, or a folder with everything in it.
	 *
	 * @return true when nothing is left at path
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child.getPath());
			}
		}
		file.delete();
		return !file.exists();
	}
}
