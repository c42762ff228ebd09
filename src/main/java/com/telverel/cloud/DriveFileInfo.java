/*
 * Plain holder for one cloud file or folder entry. Its package-private fields are read directly,
 * as CloudDriveAdapter does, and toString prints all of them on one CRLF-terminated line.
 */
package com.telverel.cloud;

public class DriveFileInfo {
    String file_id;
    String title;
    Boolean isDir;
    String mime_Type;
    String download_link;
    String parent_id;
    Boolean isPhoto;
    Long fileSize;

    @Override
    public String toString() {

        String mString = "";
        mString += "DriveFileInfo:[file_id]=" + file_id + ",[title]=" + title + ",[isDir]=" + isDir + ",[mime_Type]=" + mime_Type
        		+ ",[download_link]=" + download_link  + ",[parent_id]=" + parent_id + ",[isPhoto]=" + isPhoto + ",[fileSize]=" + fileSize + "\r\n";

        return mString;
    }
}
