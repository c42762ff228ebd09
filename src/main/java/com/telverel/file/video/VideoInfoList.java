/*
 * A video entry: a FileInfoList plus album, title and length, held both as seconds and as text.
 */
package com.telverel.file.video;

import com.telverel.file.FileInfoList;

public class VideoInfoList extends FileInfoList {
    public String duration;
    public String album;
    public String title;
    public float time;
}
