/*
 * Declares the Wi-Fi control operations: radio on and off, target SSID and password setters,
 * connect, disconnect and current-SSID lookup.
 */
package com.telverel.wificonnector;

public interface AccessPointAdapter {
	public boolean isConnected();
	public boolean isWifiEnabled();
	public void enableWiFi();
	public void disableWiFi();
	public void disConnect();
	
	public void setSSID(String str);
	public void setPWD(String str);
	
	public int connect();
	public String getCurrentWiFiSSID();
}
