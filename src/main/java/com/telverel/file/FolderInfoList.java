/*
 * Carries a folder's path, name, count, id and thumbnail id, all as strings, and makes the record
 * parcelable so it can travel between Android components.
 */
package com.telverel.file;

import android.os.Parcel;
import android.os.Parcelable;

public class FolderInfoList implements Parcelable{
	
	public String folder_path;
	public String folder_name;
	/**
	 * Held as text, so callers that need a number must parse it.
	 */
	public String folder_count;
	public String id;
	public String thumbnailID;
	
	public FolderInfoList(){}
	
    /**
     * Order must mirror writeToParcel: path, name, count, id, thumbnail id. All five are strings,
     * so any mismatch swaps values without an error.
     */
    protected FolderInfoList(Parcel in) {
        folder_path = in.readString();
        folder_name = in.readString();
        folder_count = in.readString();
        id = in.readString();
        thumbnailID = in.readString();
    }

    public static final Creator<FolderInfoList> CREATOR = new Creator<FolderInfoList>() {
        @Override
        public FolderInfoList createFromParcel(Parcel in) {
            return new FolderInfoList(in);
        }

        @Override
        public FolderInfoList[] newArray(int size) {
            return new FolderInfoList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folder_path);
        dest.writeString(folder_name);
        dest.writeString(folder_count);
        dest.writeString(id);
        dest.writeString(thumbnailID);
    }
}
