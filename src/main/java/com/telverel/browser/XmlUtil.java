/*
 * Saves a flat string-to-string map to an XML file and reads it back, using a pair of tag names.
 * write emits each entry as a key element followed by a value element. read walks the document and
 * pairs matching element texts, in the order they appear, back into a map. Both methods reject a
 * tag array shorter than two, and the file path is fixed at construction. read clears and refills
 * one map that it keeps, so every call returns the same object.
 */
package com.telverel.browser;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtil {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Minimum number of tag names; write uses only the first two, and read completes a pair once
	 * this many matching texts are collected.
	 */
	private final int ALLOWED_TAG_SIZE = 2; // Currently we need two tag.
	private String mFilePath = "";
	/**
	 * read returns this instance, so a caller still holding an earlier result sees it cleared and
	 * refilled by the next read.
	 */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Static, so write calls on different instances exclude each other; read does not take this
	 * lock.
	 */
	private final static Object mLock = new Object();
	private File mFile;

	public XmlUtil(String xmlFilePath) {
		mFilePath = xmlFilePath;
	}

	/**
	 * Returns null for a null or short tag array or a missing file; on a parse or IO error it
	 * returns whatever pairs were collected before the failure.
	 */
	public HashMap<String, String> read(String[] tagName) {
		if (tagName == null) {
			Log.e(TAG, "Tag name is null!");
			return null;
		} else if (tagName.length < ALLOWED_TAG_SIZE) {
			Log.e(TAG, "Tag name format failed!");
			return null;
		}

		// init XML parser element
		int eventType = 0;
		XmlPullParser parser = Xml.newPullParser();
		mFile = new File(mFilePath);

		if (!mFile.exists()) {
			Log.e(TAG, "File : [" + mFilePath + "] is not exist!");
			return null;
		}

		// read data
		mData.clear();
		int tagNum = 0;

		FileInputStream is = null;
		try {
			String tempTagName[] = new String[tagName.length];
			is = new FileInputStream(mFile);
			parser.setInput(is, "UTF-8");
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				Log.d(TAG, "eventType = " + eventType);
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					Log.d(TAG, "Tag name = " + parser.getName());
					// Any start tag whose name equals one of the tag names adds its text, and
					// nextText moves past the end tag. With tags {"key","value"},
					// <key>a</key><value>1</value><key>b</key><value>2</value> yields put("a","1")
					// then put("b","2"). The first text collected becomes the key whichever tag it
					// came from, and a repeated key replaces the earlier value.
					for (String s : tagName) {
						if (s.equals(parser.getName())) {
							tempTagName[tagNum++] = parser.nextText();
						}
					}
					if (tagNum == ALLOWED_TAG_SIZE) {
						mData.put(tempTagName[0], tempTagName[1]);
						tagNum = 0;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				}
				eventType = parser.next();
			}

		} catch (FileNotFoundException e) {
			Log.e(TAG, "File: [" + mFilePath + "] is not found exception!");
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException!");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "IOException!");
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return mData;
	}

	/**
	 * Returns true only after the whole document is written; a null data map fails inside the
	 * serializer block and returns false after the file has already been recreated empty.
	 */
	public boolean write(String tagName[], HashMap<String, String> data) {
		synchronized (mLock) {
			if (tagName == null) {
				Log.e(TAG, "Tag name is null!");
				return false;
			} else if (tagName.length < ALLOWED_TAG_SIZE) {
				Log.e(TAG, "Tag name format failed!");
				return false;
			}

			// The parent directory is everything before the last '/', so the path must contain
			// one.
			int offset = mFilePath.lastIndexOf("/");
			mFile = new File(mFilePath.substring(0, offset));

			// check directory existence
			if (!mFile.exists() && !mFile.mkdirs()) {
				Log.e(TAG, "Create folder failed!");
				return false;
			}

			try {
				mFile = new File(mFilePath);
				// An existing file is deleted and created again so the output starts empty.
				if (!mFile.createNewFile()) {
					Log.i(TAG, "File: [" + mFilePath
							+ "] is already exist!");
					mFile.delete();
					if (!mFile.createNewFile()) {
						Log.e(TAG, "Create file failed!");
						return false;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "create xml file failed!");
			}

			// create FileOutputStream
			FileOutputStream os;
			try {
				os = new FileOutputStream(mFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "create FileOutputStream failed!");
				return false;
			}

			// init XML serializer element
			XmlSerializer mSerializer = Xml.newSerializer();
			try {
				mSerializer.setOutput(os, "UTF-8");
				mSerializer
						.setFeature(
								"http://xmlpull.org/v1/doc/features.html#indent-output",
								true);
				mSerializer.startDocument("UTF-8", true);

				// write each entry as a key tag followed by a value tag
				for (Map.Entry<String, String> entry : data.entrySet()) {
					mSerializer.startTag(null, tagName[0]);
					mSerializer.text(entry.getKey());
					mSerializer.endTag(null, tagName[0]);
					mSerializer.startTag(null, tagName[1]);
					mSerializer.text(entry.getValue());
					mSerializer.endTag(null, tagName[1]);
				}

				mSerializer.endDocument();
				os.flush();
				os.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "IOException write xml file failed!");
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception write xml file failed!");
				return false;
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
