/*
 * Java entry points for DES encryption and decryption done in the native OpenSSLDES library, which
 * the static initializer loads once when the class is first used.
 */
package com.telverel.util;

import android.util.Log;

public class OpenSSLDESJni {
    
    static {
		try {
    	
			System.loadLibrary("OpenSSLDES");
    	
			Log.i("AWSENDER_SDK", "OpenSSLDES:: load library [OpenSSLDES]!");
		} catch (Throwable e) {
			Log.e("AWSENDER_SDK", "OpenSSLDES:: Unsatisfied Link Error: Failed to load library [OpenSSLDES]!");
			e.printStackTrace();
		}

	}
        
    // DES encryption in the native OpenSSLDES library
    public native static int DESEncrypt(byte[] input_str,
                                        int input_str_length,
                                        byte[] output_str,
                                        int output_str_length,
                                        byte[] key_str,
                                        int key_str_length);
    
    // DES decryption in the native OpenSSLDES library
    public native static int DESDecrypt(byte[] input_str,
                                        int input_str_length,
                                        byte[] output_str,
                                        int output_str_length,
                                        byte[] key_str,
                                        int key_str_length);
}
