/*
 * Stores a license type in the default shared preferences in a form tied to this device, and
 * checks it later. saveResult writes each value twice. One copy is offset by a sum taken from the
 * MAC address that getDeviceId finds, and the other by a number taken from the Android ID, under
 * the same key plus "-LTA". The verify methods decode the MAC copy first and fall back to the
 * Android ID copy, so a saved value passes while either id still reads as it did when saved.
 * Background threads ask a key server about the serial and clear the stored record when
 * registration is full.
 */
package com.telverel.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.regex.Pattern;

public class LicenseTypeTool {
	/**
	 * Created on first use by saveResult, getSN, getSN2 or removeLicenseRecord, then reused. getSN
	 * and getSN2 never create the editor, so until another method does, they fetch the preferences
	 * again on each call.
	 */
	private static SharedPreferences mySharePreference;
	private static SharedPreferences.Editor editor; 
	/**
	 * Starts at 0, which equals ID_WLAN, so getDeviceId searches WLAN first unless setIdPriority
	 * selects ID_ETH.
	 */
	private static int idPriority;
	public static final int ID_WLAN = 0;
	public static final int ID_ETH  = 1;
	public static final int METHOD_MAC = 0; // use mac address to enc/dec the license type
	public static final int METHOD_AID = 1; // use android id to enc/dec the license type
	public static final String TAG = "AWSENDER";

	private static void setIdPriority(int mythod) {
		if (mythod == ID_WLAN || mythod == ID_ETH) {
			idPriority = mythod;
		}
	}
	
	private static int getIdPriority() {
		return idPriority;
	}
	
	/**
	 * Adds a device-derived offset that decLicenseType subtracts again. With METHOD_MAC the offset
	 * is the sum of the hex groups at even positions of the colon-separated device id: groups 10,
	 * x, 20, y, 30, z give 60, and six groups can reach at most 765. Without a device id, or if a
	 * group fails to parse, licenseType comes back unchanged.
	 */
	private static int encLicenseType(Context context, int licenseType, int EncMethod) {
		int encNumber = licenseType;
		
		if (EncMethod == METHOD_MAC) {
			try {
				String DID = getDeviceId(context);
				
				if (DID != null) {
					String[] macString = DID.split(":");
					int macSum = 0;
				
					for (int i = 0 ; i < macString.length ; i++) {
						if ((i%2) == 0) {
							macSum += Integer.valueOf(macString[i],16);
						}
					}
				
					encNumber += macSum;
				}
			}catch (Exception e) {
				Log.e( TAG, "LicenseTypeTool:: RegisterActivity" + e);
			}
		}
		else if (EncMethod == METHOD_AID) {
			try {
				String AID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// The last five Android ID characters parsed as hex are at most 0xFFFFF, which
				// fits in an int. A null ID, or one shorter than five characters, throws and is
				// caught below.
				long long_aid = Long.parseLong(AID.substring(AID.length()-5), 16);
				int int_aid = (int)long_aid;
				// Example: int_aid 12345 gives 5 * 145 + 345 = 1070, so licenseType 3 is stored as
				// 1073 and decodes back to 3. The offset never exceeds 9 * 199 + 2999 = 4790.
				encNumber = licenseType + int_aid%10*(int_aid% 200)+int_aid%3000;
			}
			catch (Exception e){
				// On failure the stored value is 0, not the plain license type.
				encNumber = 0;
			}
		}
		return encNumber;
	}	
	
	/**
	 * Subtracts the offset built exactly as in encLicenseType. Any failure, or a missing device id
	 * with METHOD_MAC, returns 0.
	 */
	private static int decLicenseType(Context context, int licenseType, int EncMethod){
		int decNumber = 0;
		
		if ( EncMethod == METHOD_MAC) {
			try {
				String DID = getDeviceId(context);
				
				if (DID != null) {
					String[] macString = DID.split(":");
					int macSum = 0;
				
					for (int i = 0 ; i < macString.length ; i++) {
						if ((i%2) == 0) {
							macSum += Integer.valueOf(macString[i],16);
						}
					}
				
					decNumber = licenseType - macSum ;
				}
			}catch (Exception e) {
				Log.e( TAG, "LicenseTypeTool:: RegisterActivity" + e);
			}
		}
		else if (EncMethod == METHOD_AID) {
			try {
				String AID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				long long_aid = Long.parseLong(AID.substring(AID.length()-5), 16);
				int int_aid = (int)long_aid;
				decNumber = licenseType - (int_aid%10*(int_aid%200)+int_aid%3000);
			}
			catch (Exception e){
			}
		}
		return decNumber;
	}
	
	public static int getLicenseType(Context context, String preferenceKey, int decMethod){
		int retrievedValue = 0;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); 
		// When the key is absent, the default is 5885 encoded for this device, so decoding yields
		// 5885 as long as both calls read the same device id.
		retrievedValue = pref.getInt(preferenceKey, encLicenseType(context, 5885, decMethod));
		retrievedValue = decLicenseType(context, retrievedValue, decMethod);
		
		return retrievedValue;
	}
	
	// return true if LicenseType = licenseType for METHOD_MAC registration or METHOD_AID registration 
	public static boolean verifyLicenseType(Context context, int licenseType) {
		boolean result = false;
		
		// The MAC copy is tried first. The Android ID copy under "LicenseType-LTA" is read only
		// when that does not match, so a changed MAC address alone does not fail the check.
		result = (getLicenseType(context, "LicenseType", METHOD_MAC) == licenseType);
		
		if (!result) {
			result = (getLicenseType(context, "LicenseType-LTA", METHOD_AID) == licenseType);
		}
		return result;
	}

	public static boolean verifyLicenseType2(Context context, int licenseType) {
		boolean result = false;
		
		result = (getLicenseType(context, "LicenseType2", METHOD_MAC) == licenseType);
		
		if (!result) {
			result = (getLicenseType(context, "LicenseType2-LTA", METHOD_AID) == licenseType);
		}
		return result;
	}

	/**
	 * Writes SN under the key PIDVID, and the license type under LTName (METHOD_MAC) and under
	 * LTName plus "-LTA" (METHOD_AID), the key pair the verify methods read back. It then commits
	 * synchronously.
	 */
	public static void saveResult(Context context, String PIDVID, String SN, String LTName, int  FullLicenseType){
		if (mySharePreference == null || editor == null){
			mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
			editor = mySharePreference.edit();
		}
		editor.putString(PIDVID, SN);
		editor.putInt(LTName, encLicenseType(context, FullLicenseType, METHOD_MAC));
		editor.putInt(LTName + "-LTA", encLicenseType(context, FullLicenseType, METHOD_AID));
		editor.commit();
	}
	
	public static String getSN(Context context){
		if (mySharePreference == null || editor == null){
			mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mySharePreference.getString("SN", "").toString();
	}

	public static String getSN2(Context context){
		if (mySharePreference == null || editor == null){
			mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mySharePreference.getString("SN2", "").toString();
	}

	// Returns a MAC address used as device id, or null if none could be found.
	public static String getDeviceId(Context context){
		String Did = null;
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		boolean check_exist = false;
		
		try {
			// With ID_ETH, the eth0 hardware address is tried before WifiInfo; with ID_WLAN,
			// WifiInfo comes first and wlan0 is the fallback. A WifiInfo MAC is accepted only on a
			// connected network and below Android M.
			if ((LicenseTypeTool.getIdPriority() == LicenseTypeTool.ID_ETH)) {
				 for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				        if (!intf.getName().equalsIgnoreCase("eth0")) continue;

				        byte[] mac = intf.getHardwareAddress();
				        if (mac==null) break;  
				        StringBuilder buf = new StringBuilder();
				        // %02x prints a byte as its unsigned value in two lowercase hex digits, so
				        // each group is 00 to ff. The trailing colon is removed below.
				        for (byte aMac : mac) buf.append(String.format("%02x:", aMac));   

				        if (buf.length()>0) {
				        	buf.deleteCharAt(buf.length()-1);
				        	Did = buf.toString();
				        	check_exist = true;
				        }
				    }

				if (check_exist == false) {
					WifiInfo wInfo = wm.getConnectionInfo();

					if (wInfo.getNetworkId() == -1) {
						Log.w(TAG, "LicenseTypeTool:: Can not get network id. Try to use the other way.");
					} else {
						Did = wInfo.getMacAddress();

						if (Did.length() > 0) {
							// From Android M on, the WifiInfo address is refused: Did keeps it but
							// check_exist stays false, so the check at the end discards it.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
								check_exist = true;
							} else {
								Log.i(TAG, "LicenseTypeTool:: Device id is not valid (reason: 6.0). Try to use the ohter way.");
							}
						} else {
							Log.w(TAG, "LicenseTypeTool:: Device id length = 0. Try to use the other way.");
						}
					}
				}
			} else if ((LicenseTypeTool.getIdPriority() == LicenseTypeTool.ID_WLAN)) {
				WifiInfo wInfo = wm.getConnectionInfo();

				if (wInfo.getNetworkId() == -1) {
					Log.w(TAG, "LicenseTypeTool:: Can not get network id. Try to use the other way.");
				} else {
					Did = wInfo.getMacAddress();

					if (Did.length() > 0) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							check_exist = true;
						} else {
							Log.i(TAG, "LicenseTypeTool:: Device id is not valid (reason : 6.0). Try to use the ohter way.");
						}
					} else {
						Log.w(TAG, "LicenseTypeTool:: Device id length = 0. Try to use the other way.");
					}
				}

				// fall back to the hardware address of wlan0
				if (check_exist == false) {
					for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
						if (!iface.getName().equalsIgnoreCase("wlan0")) continue;

						byte[] mac = iface.getHardwareAddress();
						if (mac == null) break;
						StringBuilder buf = new StringBuilder();

						for (byte aMac : mac)
							buf.append(String.format("%02x:", aMac));

						if (buf.length() > 0) {
							buf.deleteCharAt(buf.length() - 1);
							Did = buf.toString();
							check_exist = true;
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception returns Did as it stands, skipping the check_exist test below.
			Log.e(TAG, "LicenseTypeTool:: " + e);
			return Did;
		}

		if (check_exist == false) {
			Log.e(TAG, "LicenseTypeTool:: Can not get device Id. Failed to register/deregister.");
			Did = null;
		}

		return Did;
	}
	
	/**
	 * Removes only the "LicenseType" pair and "SN"; the LicenseType2 keys and SN2 stay.
	 */
	public static void removeLicenseRecord(Context context)
	{
		if (mySharePreference == null || editor == null){
			mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
			editor = mySharePreference.edit();
		}
		editor.remove("LicenseType"); // remove old licenseType key
		editor.remove("LicenseType-LTA"); // remove old licenseType key with Android Id

		editor.remove( "SN" ); // remove old key

		editor.commit();
	}

	/**
	 * Checks the stored key with the key server on a background thread.
	 * If the server reports the registration limit, calls removeLicenseRecord.
	 */
	public static void validateKeyOnServerThread(final Context context, final String appChannel) {
		// The server exchange runs on a new thread and the method returns at once. The result is
		// only logged, or applied to the stored record.
		Thread t = new Thread () {
			@Override public void run() {
			
				KeyClient obj_KeyClient = null;
				String getCKEmail = "noemail@sender.example";
				
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				Account[] accounts = AccountManager.get(context).getAccounts();
			    // Sends the first account name that matches the e-mail pattern, or the placeholder
			    // when none does.
			    for (Account account : accounts) {
			        if (emailPattern.matcher(account.name).matches()) {
			        	getCKEmail = account.name;
			            break;
			        }
			    }
				boolean kick = false;
				try {
					String getDID = getDeviceId(context);
					obj_KeyClient = new KeyClient(KeyClient.getDefaultKeyServerIP(), KeyClient.getDefaultKeyServerPort(), LicenseTypeTool.getSN(context)
						, getCKEmail, getDID, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), appChannel );
					obj_KeyClient.startConn();

					int retValue = 0;
					// Makes at most three attempts, repeated only while Register returns 1 with a
					// message starting with "Timeout".
					for (int i = 0 ; i < 3 ; i++) {
						retValue = obj_KeyClient.Register(false);

						if ( retValue != 1 || !obj_KeyClient.getMessage().startsWith("Timeout") ) {
							break;
						}
					}
					
					// Only a return value of 2 removes the stored record; any other value, a final
					// timeout included, leaves it. An exception skips this step and leaves kick
					// false, so the log below then reports the key as valid.
					if (retValue == 1 || // timeout
						retValue != 2) {
						kick = false;
					}
					else {// register full
						removeLicenseRecord(context);
						kick = true;
					}

				} catch (Exception e) {
				    Log.e( TAG, "Error " + e);
				} finally {
					if (obj_KeyClient != null) {
						obj_KeyClient.close();
					}
				}

				if (kick){
					Log.w(TAG, "LicenseTypeTool:: Key is invalid.");
				}
				else{
					Log.i(TAG, "LicenseTypeTool:: Key is valid.");
				}
		
			}
		};
		t.start();
		
		return;
	}

	/**
	 * Runs the same check through RegistrationManagerV2.register without forcing. Only a
	 * REGISTER_FULL result clears the stored record, and errors are only logged.
	 */
	public static void validateKeyOnServerV2Thread(final Context context, final String SerialNumber) {
		Thread t = new Thread () {
			@Override public void run() {
				try {
					LicenseTypeTool.getDeviceId(context);

					if (RegistrationManagerV2.getInstance(context).register(SerialNumber, false) != RegistrationManagerV2.REGISTER_FULL){
						Log.i(TAG, "LicenseTypeTool:: validateKeyOnServerV2Thread Key is valid.");
					}
					else{
						removeLicenseRecord(context);
						Log.i(TAG, "LicenseTypeTool:: validateKeyOnServerV2Thread Key is invalid.");
					}
				} catch (Exception e) {
				    Log.i( TAG, "LicenseTypeTool:: validateKeyOnServerV2Thread Key Error " + e);
				}
			}
		};
		t.start();
	}

}
