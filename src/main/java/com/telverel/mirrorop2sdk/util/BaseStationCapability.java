/*
 * Extends the receiver capability fields with a video-streaming flag and renders every field as a
 * framed, CRLF-terminated text block for logs.
 */
package com.telverel.mirrorop2sdk.util;

public class BaseStationCapability extends ReceiverCapability {
    public boolean bVideoStreaming;

    /**
     * Inherited fields print first, then the subclass flag; a field added to ReceiverCapability
     * shows up here only if a line is added. Being final, the format cannot be overridden.
     */
    public final String toString() {
        String strTmp = "=======================================================\r\n";
        strTmp += "---------------BaseStationCapability--------------- Start\r\n";
        /// ReceiverCapability
        strTmp += "[usPreferredWidth]: " + usPreferredWidth + "\r\n";
        strTmp += "[usPreferredHeight]: " + usPreferredHeight + "\r\n";
        strTmp += "[bH264Decode]: " + bH264Decode + "\r\n";
        strTmp += "[bHevcDecode]: " + bHevcDecode + "\r\n";
        strTmp += "[bAudioProjection]: " + bAudioProjection + "\r\n";
        strTmp += "[bFlacDecode]: " + bFlacDecode + "\r\n";
        /// BaseStationCapability
        strTmp += "[bVideoStreaming]: " + bVideoStreaming + "\r\n";
        strTmp += "---------------BaseStationCapability--------------- End\r\n";
        strTmp += "=======================================================\r\n";
        return strTmp;
    }
};
