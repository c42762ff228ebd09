/*
 * Public preferred screen size and decode and audio flags; BaseStationCapability extends it and
 * prints these fields.
 */
package com.telverel.mirrorop2sdk.util;

public class ReceiverCapability {
    public int usPreferredWidth;
    public int usPreferredHeight;
    public boolean bH264Decode;
    public boolean bHevcDecode;
    public boolean bAudioProjection;
    public boolean bFlacDecode;
}
