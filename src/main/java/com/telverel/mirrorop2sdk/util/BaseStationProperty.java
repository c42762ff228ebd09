/*
 * Plain mutable record describing a base station: network address and port, ids, protocol type and
 * version, Wi-Fi and host names, login-code rules, feature flags, supported client platforms and
 * model details. All fields are public with no validation or defaults beyond Java's, so an unset
 * string is null and an unset number is 0. It is the argument type of the native
 * SenderUtil.GetBaseStationProperty, and toString dumps it for debugging.
 */
package com.telverel.mirrorop2sdk.util;

public class BaseStationProperty {
    public String IpAddress;
    public int usPortNum;
    public int nProductId;
    public int nVendorId;

    public int ProtocolType;

    public int ProtocolVersion;

    public String strWiFiSSID;

    public String strHostName;

    /**
     * A plain int with no range check; it sits beside the bLoginCode and bLoginCodeAlpha flags and
     * is printed with them.
     */
    public int usLoginCodeLen;

    public boolean bLoginCodeAlpha;
    public boolean bLoginCode;
    public boolean b4in1;
    public boolean bVideoStreaming;
    public boolean bOneToMany;

    /**
     * The app and receiver flags are independent booleans, so any number of them can be true at
     * once.
     */
    public boolean bAndroidApp;
    public boolean bAndroidReceiver;

    public boolean bChromeApp;
    public boolean biOSApp;
    public boolean bWindowsApp;
    public boolean bMacOsApp;
    public boolean bLinuxApp;

    public String strProductRange;

    public String strModelName;
    public String strCustomName;
    public String strVendor;
    public int ProductVersion;

    /**
     * Builds the dump by repeated string concatenation, one CRLF-ended "[name]: value" line per
     * field in declaration order between banner lines; a null string prints as the text null. A
     * new field needs its own line here to appear.
     */
    public final String toString() {
        String strTmp = "=======================================================\r\n";
        strTmp += "---------------BaseStationProperty--------------- Start\r\n";
        strTmp += "[IpAddress]: " + IpAddress + "\r\n";
        strTmp += "[usPortNum]: " + usPortNum + "\r\n";
        strTmp += "[nProductId]: " + nProductId + "\r\n";
        strTmp += "[nVendorId]: " + nVendorId + "\r\n";
        strTmp += "[ProtocolType]: " + ProtocolType + "\r\n";
        strTmp += "[ProtocolVersion]: " + ProtocolVersion + "\r\n";
        strTmp += "[strWiFiSSID]: " + strWiFiSSID + "\r\n";
        strTmp += "[strHostName]: " + strHostName + "\r\n";
        strTmp += "[usLoginCodeLen]: " + usLoginCodeLen + "\r\n";
        strTmp += "[bLoginCodeAlpha]: " + bLoginCodeAlpha + "\r\n";
        strTmp += "[bLoginCode]: " + bLoginCode + "\r\n";
        strTmp += "[b4in1]: " + b4in1 + "\r\n";
        strTmp += "[bVideoStreaming]: " + bVideoStreaming + "\r\n";
        strTmp += "[bOneToMany]: " + bOneToMany + "\r\n";
        strTmp += "[bAndroidApp]: " + bAndroidApp + "\r\n";
        strTmp += "[bAndroidReceiver]: " + bAndroidReceiver + "\r\n";
        strTmp += "[bChromeApp]: " + bChromeApp + "\r\n";
        strTmp += "[biOSApp]: " + biOSApp + "\r\n";
        strTmp += "[bWindowsApp]: " + bWindowsApp + "\r\n";
        strTmp += "[bMacOsApp]: " + bMacOsApp + "\r\n";
        strTmp += "[bLinuxApp]: " + bLinuxApp + "\r\n";
        strTmp += "[strProductRange]: " + strProductRange + "\r\n";
        strTmp += "[strModelName]: " + strModelName + "\r\n";
        strTmp += "[strCustomName]: " + strCustomName + "\r\n";
        strTmp += "[strVendor]: " + strVendor + "\r\n";
        strTmp += "[ProductVersion]: " + ProductVersion + "\r\n";
        strTmp += "---------------BaseStationProperty--------------- End\r\n";
        strTmp += "=======================================================\r\n";
        return strTmp;
    }
}
