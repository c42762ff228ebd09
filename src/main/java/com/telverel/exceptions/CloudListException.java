/*
 * Checked exception that only carries a detail message up to Exception.
 */
package com.telverel.exceptions;

public class CloudListException extends Exception {
	public CloudListException(String detailMessage) {
		super(detailMessage);
	} 
}
