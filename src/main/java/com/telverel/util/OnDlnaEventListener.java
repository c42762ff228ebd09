package com.telverel.util;

public interface OnDlnaEventListener {

	// DLNA DMR on the wlan
	int OnFindingTheDMRByIP();
	
	// connection return result
	int OnGetPlayState(int dlnaResult);
	
	// disconnect return result
	int OnDisconnect(int dlnaResult);
	
	// stop package sending
	int OnStop(int dlnaResult);
}
