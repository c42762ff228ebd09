package com.telverel.mirrorop.presenter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telverel.mirrorop.presenter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 22500;
  public static final String VERSION_NAME = "2.2.5.0";
  // Fields from the variant
  public static final long buildTime = 1596448469358L;
  public static final int mVendorID = 0x20000000;
  public static final boolean mDeviceFilter = false;
  public static final boolean isODMApp = false;
  public static final String OneDriveKey = "YOUR_ONEDRIVE_CLIENT_ID";
  public static final String OneDriveSecret = "YOUR_ONEDRIVE_CLIENT_SECRET";
}
