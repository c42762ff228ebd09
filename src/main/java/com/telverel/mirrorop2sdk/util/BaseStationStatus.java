/*
 * Holds counts of logged-in and sharing clients plus a conference-control flag as public fields,
 * is the argument type of the native GetBaseStationStatus, and prints them between banner lines
 * with CRLF endings.
 */
package com.telverel.mirrorop2sdk.util;

public class BaseStationStatus {

    public int usLoginClientCount;
    public int usSharingClientCount;
    public boolean bIsConferenceControl;

    public final String toString() {
        String strTmp = "=======================================================\r\n";
        strTmp += "---------------BaseStationStatus--------------- Start\r\n";
        strTmp += "[usLoginClientCount]: " + usLoginClientCount + "\r\n";
        strTmp += "[usSharingClientCount]: " + usSharingClientCount + "\r\n";
        strTmp += "[bIsConferenceControl]: " + bIsConferenceControl + "\r\n";
        strTmp += "---------------BaseStationStatus--------------- End\r\n";
        strTmp += "=======================================================\r\n";
        return strTmp;
    }
}
