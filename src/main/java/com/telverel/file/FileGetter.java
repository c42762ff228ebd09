package com.telverel.file;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.telverel.wifidocutil.Cus_ArrayList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileGetter {

	static final int WHAT_SEARCH_HIDE_FOLDER = 0;
	static final int WHAT_SEARCH_SHOW_FOLDER = 1;
	public static final int SEARCH_DOCUMENT = 0;
	public static final int SEARCH_PHOTO = 1;
	public static final int SEARCH_VIDEO = 2;

	private Activity activity;
	Cursor cur_qry;
	private String[] mFileType = null;
	private int mSearchType;
	private Cus_ArrayList<FolderInfoList> folderList;
	private Cus_ArrayList<FileInfoList> fileList;

	String[] hide_prj = { MediaStore.Files.FileColumns.DATA };
	String hide_sel = "_data like '%.nomedia' and _data not like ? ";
	String extra_arg = Environment.getExternalStorageDirectory() + "/Android/%";
	ArrayList<String> hideList;

	Uri internal_uri, external_uri;
	long timeCount = 0;

	String projection[] = { MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.SIZE,
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.DATE_MODIFIED };

	String select = "(", sel_arg[], order = "";

	public FileGetter(Activity activity, String[] searchType, int searchMode) {
		this.activity = activity;
		mFileType = searchType;
		mSearchType = searchMode;
		folderList = new Cus_ArrayList<FolderInfoList>();
		fileList = new Cus_ArrayList<FileInfoList>();
		hideList = new ArrayList<String>();
		external_uri = MediaStore.Files.getContentUri("external");
		internal_uri = MediaStore.Files.getContentUri("internal");

		sel_arg = new String[mFileType.length + 1];
		int c = 0;
		for (; c < mFileType.length; c++) {
			select += MediaStore.Files.FileColumns.DATA + " like ?";
			sel_arg[c] = "%" + mFileType[c];
			if (c != mFileType.length - 1) {
				select += " or ";
			}
		}
		select += ") and " + MediaStore.Files.FileColumns.DATA
				+ " not like ? ";
		sel_arg[c] = extra_arg;

		if (mSearchType == SEARCH_PHOTO) {
			order = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
		} else {
			order = MediaStore.Files.FileColumns.DATA;
		}

		// get .nomedia folder

		if (this.activity != null) {
			getHideFolder();
		}

	}

	private void getHideFolder() {
		cur_qry = activity.getContentResolver().query(external_uri, hide_prj,
				hide_sel, new String[] { extra_arg },
				MediaStore.Files.FileColumns.DATA);
		scanFolder(cur_qry, WHAT_SEARCH_HIDE_FOLDER);

		cur_qry = activity.getContentResolver().query(internal_uri, hide_prj,
				hide_sel, new String[] { extra_arg },
				MediaStore.Files.FileColumns.DATA);
		scanFolder(cur_qry, WHAT_SEARCH_HIDE_FOLDER);

		Collections.sort(hideList);
	}

	public Cus_ArrayList<FolderInfoList> getFolderList() {

		folderList.clear();

		timeCount = System.currentTimeMillis();
		cur_qry = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
				projection, select, sel_arg, order);
		Log.d("AWSENDER", "File Getter :: external file count = " + cur_qry.getCount());
		scanFolder(cur_qry, WHAT_SEARCH_SHOW_FOLDER);
		
		cur_qry = activity.getContentResolver().query(MediaStore.Files.getContentUri("internal"),
				projection, select, sel_arg, order);
		Log.d("AWSENDER", "File Getter :: internal file count = " + cur_qry.getCount());
		scanFolder(cur_qry, WHAT_SEARCH_SHOW_FOLDER);
		
		Log.d("AWSENDER", "File Getter :: timer = " + (System.currentTimeMillis() - timeCount));
		
		timeCount = System.currentTimeMillis();

		Comparator<FolderInfoList> folderInfoCompoarator = new Comparator<FolderInfoList>() {

			@Override
			public int compare(FolderInfoList folderInfoList,
					FolderInfoList folderInfoList2) {
				return folderInfoList.folder_name
						.compareTo(folderInfoList2.folder_name);

			}

		};

		Collections.sort(folderList, folderInfoCompoarator);

		return folderList;
	}

	private void scanFolder(Cursor mCur, int flag) {
		String temp = "";
		if (mCur.getCount() > 0) {
			if (mCur.moveToFirst()) {

				do {

					if (mCur.getString(0).length() > 0) {
						int last = mCur.getString(0).lastIndexOf("/");
						if (last > 0) {
							String fol_path = mCur.getString(0).substring(0,
									last);
							String fol_name = fol_path.substring(fol_path
									.lastIndexOf("/") + 1);

							if (temp != fol_path
									&& !isExistFolder(fol_path, flag)) {
								if (flag == WHAT_SEARCH_HIDE_FOLDER) {

									hideList.add(fol_path);

								} else {
									FolderInfoList folderInfo = new FolderInfoList();
									folderInfo.folder_path = fol_path;
									folderInfo.folder_name = fol_name;

									folderList.add(folderInfo);
								}
								temp = fol_path;
							}
						}
					}
				} while (mCur.moveToNext());
			}
		}
	}

	private boolean isExistFolder(String folder_path, int flag) {

		String spl[] = folder_path.split("/");
		for (String s : spl) {
			if (s.startsWith(".")) {
				return true;
			}
		}

		// remove hide folder
		if ((hideList.size() != 0)) {

			for (int i = 0; i < hideList.size(); i++) {

				if (folder_path.startsWith(hideList.get(i).toString())) {

					return true;
				}
			}
		}

		if (folderList.size() == 0)
			return false;

		for (int i = 0; i < folderList.size(); i++) {
			if (folderList.get(i).folder_path.equals(folder_path))
				return true;
		}

		return false;
	}

	public Cus_ArrayList<FileInfoList> getFileList(String fol_path) {
		// fill the file list
		fileList.clear();

		String newExp = "";
		if (fol_path.indexOf("'") > 0) {
			newExp = fol_path.substring(0, fol_path.indexOf("'"));
		} else {
			newExp = fol_path;
		}

		// folder prefix is bound as the first argument, followed by the type arguments
		String new_sel = MediaStore.Files.FileColumns.DATA + " like ? and (" + select + " )";
		String[] new_arg = new String[sel_arg.length + 1];
		new_arg[0] = newExp + "%";
		System.arraycopy(sel_arg, 0, new_arg, 1, sel_arg.length);
		cur_qry = activity.getContentResolver().query(external_uri, projection,
				new_sel, new_arg, order);
		Log.d("AWSENDER", "File Getter :: external file count = " + cur_qry.getCount());
		scanFile(cur_qry, fol_path);
		cur_qry.close();
		cur_qry = activity.getContentResolver().query(internal_uri, projection,
				new_sel, new_arg, order);
		Log.d("AWSENDER", "File Getter :: internal file count = " + cur_qry.getCount());
		scanFile(cur_qry, fol_path);
		cur_qry.close();

		return fileList;
	}

	private void scanFile(Cursor mCur_show, String toSearchPath) {
		if (mCur_show.getCount() > 0) {
			if (mCur_show.moveToFirst()) {
				do {
					Log.d("AWSENDER","FileGetter :: file path="+mCur_show.getString(0));
					FileInfoList fileInfo = null;
					int dot = mCur_show.getString(0).lastIndexOf(".");
					int folIndex = mCur_show.getString(0).lastIndexOf("/");
					String currentPath = mCur_show.getString(0).substring(0,
							folIndex);
					String fileName = mCur_show.getString(0).substring(
							folIndex + 1);
					if (toSearchPath.equals(currentPath)) {
						fileInfo = new FileInfoList();
						fileInfo.ID = mCur_show.getString(2);
						fileInfo.filePath = mCur_show.getString(0);
						fileInfo.name = fileName;
						fileInfo.size = getSize(mCur_show.getLong(1));
						fileInfo.type = mCur_show.getString(0).substring(
								dot + 1);

						fileList.add(fileInfo);
					}

				} while (mCur_show.moveToNext());

			}
		}

	}

	private String getSize(long size) {

		String getFileSize = null;

		String str[] = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };
		int i = 0;
		float s = (float) size;

		while (s > 1024) {
			s /= 1024;

			i++;

			if (i == str.length - 1)
				break;
		}

		DecimalFormat df = new DecimalFormat("#.##");
		getFileSize = df.format(s) + " " + str[i];

		return getFileSize;

	}

}
