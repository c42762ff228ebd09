/*
 * Carries an OsId integer, with nested OSType constants giving its known values; unknown is 0 and
 * the rest are multiples of ten.
 */
package com.telverel.mirrorop2sdk.util;

public class CommonProperty {
public static class OSType {
	public static final int OS_UNKNOWN = 0;
    public static final int OS_Windows = 10;
    public static final int OS_Android = 20;
    public static final int OS_iOS = 30;
    public static final int OS_WindowsPhone = 50;
    public static final int OS_Mac = 60;
    public static final int OS_BlackBerry = 40;
    public static final int OS_Linux = 70;
}

public int OsId;
}
