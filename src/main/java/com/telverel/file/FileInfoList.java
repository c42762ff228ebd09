/*
 * Carries one file's ID, path, name, size and type, all as strings, and lets Android pass the
 * record through a Parcel by writing and reading the five fields in one fixed order.
 */
package com.telverel.file;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfoList implements Parcelable {
	
	public String ID;
	public String filePath;
	public String name;
	public String size;
	public String type;
	
	public FileInfoList(){}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
	 * the other shifts every later value into the wrong field.
	 */
	protected FileInfoList(Parcel in) {
        ID = in.readString();
        filePath = in.readString();
        name = in.readString();
        size = in.readString();
        type = in.readString();
    }

    public static final Creator<FileInfoList> CREATOR = new Creator<FileInfoList>() {
        @Override
        public FileInfoList createFromParcel(Parcel in) {
            return new FileInfoList(in);
        }

        @Override
        public FileInfoList[] newArray(int size) {
            return new FileInfoList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(filePath);
        dest.writeString(name);
        dest.writeString(size);
        dest.writeString(type);
    }
	
}
