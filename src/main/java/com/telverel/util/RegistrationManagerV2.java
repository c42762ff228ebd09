/*
 * Registers and unregisters a serial number for this device with a key server through a shared
 * KeyClientV2, using the device id from LicenseTypeTool.getDeviceId. Each call first checks for a
 * connected network. It then maps the numeric code in the server's JSON reply to an Error value
 * and to REGISTER_SUCCESS, REGISTER_ERROR or REGISTER_FULL. The last Error is kept for
 * getLastError, so it reflects the most recent call on the single shared instance.
 */
package com.telverel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationManagerV2 {
    private static RegistrationManagerV2 sRegistrationManagerV2;
    private final String LogTag = "AWSENDER_SDK";
    private Context mContext = null;
    private KeyClientV2 mKeyClientV2 = null;
    /**
     * Reset to UNKNOWN_ERROR at the start of register and unregister. It stays there when the
     * server code matches no Error value or the reply cannot be read.
     */
    private Error mErrorInfo = Error.UNKNOWN_ERROR;

    public static final int REGISTER_SUCCESS = 0;
    public static final int REGISTER_ERROR   = 1;
    public static final int REGISTER_FULL    = 2;

    /**
     * Lazily creates the one instance under a class lock, checking again inside the lock so two
     * threads cannot both create it. The context from the first call is kept and later contexts
     * are ignored.
     */
    public static RegistrationManagerV2 getInstance(Context context) {
        if (sRegistrationManagerV2 == null) {
            synchronized(RegistrationManagerV2.class) {
                if(sRegistrationManagerV2 == null) {
                    sRegistrationManagerV2 = new RegistrationManagerV2(context);
                }
            }
        }
        return sRegistrationManagerV2;
    }

    private RegistrationManagerV2(Context context) {
        mContext = context;
        mKeyClientV2 = KeyClientV2.getInstance(mContext);
    }

    public void setKeyServerURL(String url, int port) {
        mKeyClientV2.setKeyServerURL(url, port);
        Log.i(LogTag, "RegistrationManagerV2::setKeyServerURL URL=" + url + " Port=" + port);
    }

    public void setPidVid(int pid, int vid) {
        mKeyClientV2.setPidVid(pid, vid);
        Log.i(LogTag, "RegistrationManagerV2::setPidVid ProductId=" + pid + " VendorId=" + vid);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Synchronized so one registration runs at a time. With forceRegister, it first frees a slot:
     * it reads the registration list for the serial, unregisters the first entry marked activated,
     * then registers this device.
     */
    public synchronized int register(String serialNumber, boolean forceRegister) {

        int retVal = REGISTER_ERROR;

        String deviceId = LicenseTypeTool.getDeviceId(mContext);

        mErrorInfo = Error.UNKNOWN_ERROR;

        if (!isNetworkAvailable()) {
            mErrorInfo = Error.NETWORK_ERROR;
            Log.i(LogTag, "RegistrationManagerV2 register " + getErrorString(mErrorInfo));
            return retVal;
        }

        if (forceRegister) {
            JSONObject jsonObject = mKeyClientV2.getRegInfo(serialNumber, deviceId);
            try {
                JSONArray jsonData = jsonObject.getJSONArray("data");
                if (jsonData != null) {
                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jsonOneData = jsonData.getJSONObject(i);
                        // The "activated" field is compared as the string "true". When no entry is
                        // activated, the loop ends and registration goes ahead without removing
                        // anything.
                        if ("true".equals(jsonOneData.getString("activated"))) {
                            String permissionDID = jsonOneData.getString("did");
                            JSONObject jsonObject2 = mKeyClientV2.deRegister(permissionDID, serialNumber);
                            // Reading the code through String.valueOf accepts it whether the JSON
                            // holds a number or a string, e.g. 200 or "200".
                            int code = Integer.valueOf(String.valueOf(jsonObject2.get("code")));
                            Log.i(LogTag, "RegistrationManagerV2 force deRegister code=" + code);
                            // If unregistered successfully
                            if (code == Error.SUCCESS.getCode() || code == Error.SUCCESS_WITHOUT_DATA.getCode()) {
                                // Continue to register
                                break;
                            }
                            else {
                                // A failed deregistration returns REGISTER_ERROR without
                                // attempting the registration below.
                                mErrorInfo = Error.FORCE_REGISTER_ERROR;
                                return retVal;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Missing fields, a null reply or an unparsable code all end here as a
                // force-register error.
                mErrorInfo = Error.FORCE_REGISTER_ERROR;
                return retVal;
            }
        }

        JSONObject jsonObject = mKeyClientV2.register(deviceId, serialNumber);

        try {
            int code = Integer.valueOf(String.valueOf(jsonObject.get("code")));
            // Get Error information
            for(Error info : Error.values()){
                if(info.getCode() == code) {
                    mErrorInfo = info;
                    break;
                }
            }
            Log.i(LogTag, "RegistrationManagerV2 register " + getErrorString(mErrorInfo));

            // 401 (key already activated) counts as success alongside 200 and 201, so registering
            // an already active key is not an error. 405 maps to REGISTER_FULL, which
            // LicenseTypeTool uses to clear the stored license.
            if (code == Error.SUCCESS.getCode() || code == Error.SUCCESS_WITHOUT_DATA.getCode() || code == Error.KEY_ACTIVATED.getCode()) {
                retVal = REGISTER_SUCCESS;
            }
            else if (code == Error.REGISTER_FULL.getCode()) {
                retVal = REGISTER_FULL;
            }
            else {
                retVal = REGISTER_ERROR;
            }
        }
        catch (Exception ex) {
            retVal = REGISTER_ERROR;
        }

        return retVal;
    }

    /**
     * Unlike register, only 200 and 201 count as success here; every other code, including 401,
     * gives REGISTER_ERROR.
     */
    public int unregister(String serialNumber) {
        int retVal = REGISTER_ERROR;

        String deviceId = LicenseTypeTool.getDeviceId(mContext);

        mErrorInfo = Error.UNKNOWN_ERROR;
        if (!isNetworkAvailable()) {
            mErrorInfo = Error.NETWORK_ERROR;
            Log.i(LogTag, "RegistrationManagerV2 unregister " + getErrorString(mErrorInfo));
            return retVal;
        }

        JSONObject jsonObject = mKeyClientV2.deRegister(deviceId, serialNumber);

        try {
            int code = Integer.valueOf(String.valueOf(jsonObject.get("code")));
            for(Error info : Error.values()){
                if (info.getCode() == code) {
                    mErrorInfo = info;
                    break;
                }
            }
            Log.i(LogTag, "RegistrationManagerV2 unregister " + getErrorString(mErrorInfo));

            if (code == Error.SUCCESS.getCode() || code == Error.SUCCESS_WITHOUT_DATA.getCode()) {
                retVal = REGISTER_SUCCESS;
            }
            else {
                retVal = REGISTER_ERROR;
            }
        }
        catch (Exception ex) {
            retVal = REGISTER_ERROR;
        }

        return retVal;
    }

    public Error getLastError() {
        return mErrorInfo;
    }

    public String getErrorString(Error error){
        return "code="+error.getCode() +", message="+error.getMessage();
    }

    /**
     * Result codes from the key server, plus NETWORK_ERROR, UNKNOWN_ERROR and
     * FORCE_REGISTER_ERROR, which this class also sets itself. A reply is matched to the first
     * constant with the same code.
     */
    public enum Error {
        SUCCESS                  (200, "Success."),
        SUCCESS_WITHOUT_DATA     (201, "Success."),
        BAD_REQUEST              (400, "Bad request."),
        KEY_ACTIVATED            (401, "Key already activated."),
        INCORRECT_FORMAT         (402, "Incorrect format."),
        INCORRECT_PARAMETER      (403, "Incorrect parameter."),
        NOT_FOUND                (404, "Not found, serial number does not exist."),
        REGISTER_FULL            (405, "Reached the registration limit."),
        REGISTER_FAIL            (406, "Register fail."),
        LIMITATION               (407, "Connection limitation achieved."),
        REGISTER_ERROR           (408, "Register/Unregister error."),
        KEY_EXPIRED              (409, "The key is expired."),
        INTERNAL_SERVER_ERROR    (500, "Internal Server Error."),
        NOT_IMPLEMENT            (501, "Not implemented."),
        NETWORK_ERROR            (502, "Network error."),
        UNKNOWN_ERROR            (900, "Unknown error."),
        LOGIN_FAIL               (901, "Login fail."),
        FORCE_REGISTER_ERROR     (902, "Force register error.");

        private final int mCode;
        private final String mMessage;
        Error(int code, String message) {
            mCode = code;
            mMessage = message;
        }

        public int getCode() {
            return mCode;
        }

        public String getMessage() {
            return mMessage;
        }
    }
}
