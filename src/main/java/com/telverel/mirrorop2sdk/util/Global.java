/*
 * Process-wide mutable switches, the shared log tag and a shared MediaProjection, all static with
 * no locking, so any class can read or change them at any time.
 */
package com.telverel.mirrorop2sdk.util;

import android.media.projection.MediaProjection;

public class Global {


    public static boolean bUseMediaProjection = false;
    public static boolean bUseKitkat264 = false;
    public static boolean bUseH264 = false;
    public static boolean bUseMediaCodec = false;
    public static boolean bUseCameraJpegCap = false;
    public static boolean bUseEventInjector = false;
    public static final String szLogTag= "AWSENDER_SDK";
    public static MediaProjection mediaProjection = null;

    public static boolean bEnableRemoteControl = true;
}
