package com.telverel.util;

import java.util.Base64;

/**
 * Plain base64 (standard alphabet, '=' padding), as KeyClient reads the product part of a serial
 * number.
 */
public class HBase64 {
	/** Throws IllegalArgumentException when s is not valid base64. */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
