/*
 * Joins a named Wi-Fi network on Android by turning the radio on, scanning, building a network
 * configuration from the scanned security type and enabling it. One instance is kept in a static
 * field. Its constructor registers a broadcast receiver that copies each set of scan results into
 * a shared list and wakes a thread blocked in connect(). Callers set the SSID and password first,
 * then call connect() from a worker thread, because it sleeps and waits for many seconds.
 */
package com.telverel.wificonnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AccessPointConnector implements AccessPointAdapter {
	
	/**
	 * Used as the deadline of both sleep loops in connect() and as the timeout of the scan monitor
	 * wait.
	 */
	private final int CONNECT_TIMEOUT = 10000;
	String TAG = "AccessPointController";
	
	private Context mContext = null;
	private NetworkInfo mWifi = null;
	private WifiManager mWifiManager = null;
	private ConnectivityManager mConnManager = null;
	
	private String mSSID = "";
	private String mPassWord = "";
	
	private static AccessPointConnector mAccessPointController = null;
	
	private AccessPointConnector(Context context){
		mContext = context;
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mAccessPointController = this;
		
		IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        
        // A receiver registered this way runs on the main thread, so connect() must run elsewhere
        // or the scan notify cannot reach it while it waits. The two state-change actions arrive
        // but are ignored.
        context.registerReceiver(new BroadcastReceiver() {
			
  			@Override
  			public void onReceive(Context receiverContext, Intent intent) {
  			
  				if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())){
  					// Replacing the list under its own monitor keeps connect() from reading it
  					// mid-update.
  					synchronized (mScanResult) {
  						mScanResult.clear();
  						mScanResult.addAll(mWifiManager.getScanResults());
  					}
  					// wake up connect(), which waits for fresh scan results
  					if(mScanWait){
  						try{
  							synchronized (scanLockObj) {
  								scanLockObj.notify();
							}
  						}catch (Exception e){
  							e.printStackTrace();
  						}finally{
  							mScanWait = false;	
  						}
  					}
  				}
  			}
        }, filter);
	}
	
	/**
	 * The first call builds the instance; later calls return it and ignore their context argument.
	 */
	public static AccessPointConnector getInstance(Context context){
		if(mAccessPointController == null)
			return new AccessPointConnector(context);
		else
			return mAccessPointController;
	}
	
	/**
	 * Stored without quotes; connect() adds the double quotes the platform expects. A null value
	 * makes getSecurityMode throw, and the default empty string matches only a scan entry with an
	 * empty name.
	 */
	public void setSSID(String str){
		mSSID = str;
	}
	
	public void setPWD(String str){
		mPassWord = str;
	}
	
	/**
	 * Blocks the caller for up to 10 s while Wi-Fi turns on, then up to 10 s until a scan broadcast arrives,
	 * then for up to 10 s while the link comes up. Returns 0 once a configured entry matches, even
	 * if the link wait runs out. Returns -2 when mSSID is not in the scan, and -1 when Wi-Fi stays
	 * off, the scan wait is interrupted, or no configured entry matches.
	 */
	public int connect(){
		
		long startTime = System.currentTimeMillis();
		Log.d(TAG, "AccessPointControll connect() isWifiEnabled = " + isWifiEnabled());
		if(!isWifiEnabled()){
			Log.d(TAG, "AccessPointControll connect() 1. wifi is disable, enable wifi");

			enableWiFi();		
			// Polls every 100 ms until the radio reports enabled or 10 s pass; either exit falls
			// through to the fresh isWifiEnabled check below, which picks the path.
			while (true) {
			    if( System.currentTimeMillis() - startTime >= CONNECT_TIMEOUT ){
			        Log.w(TAG, "AccessPointController::connect() Open wifi timeout!!");
			        break;
			    }else if(isWifiEnabled())
			    	break;
			    
			    try {
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		Log.d(TAG, "AccessPointControll connect() wait for wifi enable " + (System.currentTimeMillis() - startTime));
		if( isWifiEnabled() )
		{
			Log.d(TAG, "AccessPointControll connect() 1. start scan");
			mWifiManager.startScan();
			
			Log.d(TAG, "AccessPointControll connect() 1. start scan wait");
			try{
				// The flag is set under the lock so the receiver notifies only while a wait is
				// pending. A scan broadcast that lands before this point sends no notify, and the
				// wait then runs the full 10 s. Either way, the lookup below uses whatever
				// mScanResult holds.
				synchronized (scanLockObj) {
					mScanWait = true;
					scanLockObj.wait(CONNECT_TIMEOUT);
				}
			}catch (InterruptedException e){
				e.printStackTrace();
				// Restores the interrupt status that the exception cleared, so the caller can
				// still see it.
				Thread.currentThread().interrupt();
				return -1;
			}finally{
				// Cleared on every exit so a later scan broadcast does not notify a monitor nobody
				// waits on.
				mScanWait = false;
			}
			 
	        String security;
	        synchronized (mScanResult) {
	        	security = getSecurityMode( mSSID, mScanResult );
	        }
	        Log.d(TAG, "AccessPointControll connect() 2. " + mSSID + " security mode = " + security);
			WifiConfiguration wifiConfig = new WifiConfiguration();
	        // Android expects a plain-text SSID in double quotes, e.g. mSSID Office becomes
	        // "Office" with the quote characters included.
	        wifiConfig.SSID = "\"" + mSSID + "\"";
	        if( security == null )	{
	        	Log.w(TAG, "AccessPointControll connect() 2. wifi - " + mSSID + " doesn't exist.");
	        	return -2;
	        }else if( security.equals(WEP) )	{
	        	Log.d(TAG, "AccessPointControll connect() 3. " + WEP);
	            // A quoted WEP key is read as ASCII text and stored in slot 0, which is also the
	            // transmit key.
	            wifiConfig.wepKeys[0] = "\"" + mPassWord + "\"";
	            wifiConfig.wepTxKeyIndex = 0;
	            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
	        }else if( security.equals(WPA) )	{
	        	Log.d(TAG, "AccessPointControll connect() 3. " + WPA);
	        	wifiConfig.preSharedKey = "\"" + mPassWord + "\"";
	        }else	{
	        	Log.d(TAG, "AccessPointControll connect() 3. " + OPEN);
	        	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);  
	        }
	      
	        // The entry to enable is the one just added; if adding failed, the first entry in the
	        // configured list with the quoted SSID wins.
	        int netId = mWifiManager.addNetwork(wifiConfig);
	        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
	        
	        for( WifiConfiguration j : list )  {
	            if(j.SSID != null && j.SSID.equals("\"" + mSSID + "\"") && (netId == -1 || j.networkId == netId)) {
	            	Log.d(TAG, "AccessPointControll 4. find the wifi and connecting.... ");
	                // Disconnects first, then calls enableNetwork with true, which also disables
	                // the other configured networks, then reconnects to push the switch.
	                mWifiManager.disconnect();
	                mWifiManager.enableNetwork(j.networkId, true);
	                mWifiManager.reconnect();
	                
	                Log.d(TAG, "AccessPointControll 5. Finish connect please check your wifi. ");
	                
	                long connectStartTime = System.currentTimeMillis();
	                // The deadline is checked after each 100 ms sleep, so the loop runs at most
	                // about 100 times (10000 / 100).
	                while (true) {
	            	    
            	        try {
            				TimeUnit.MILLISECONDS.sleep(100);
            			} 
            	        catch (InterruptedException e) {
            				e.printStackTrace();
            			}
	            	    
	            	    if( System.currentTimeMillis() - connectStartTime >= CONNECT_TIMEOUT ){
	            	        Log.w(TAG, "AccessPointController::connect() Open wifi timeout!!");
	            	        break;
	            	    }

	            	    Log.d(TAG, "AccessPointControll wait for connected current = " +  getCurrentWiFiSSID()
	            	    		+ " mSSID = " + mSSID);
	            	    // While the link is down, getCurrentWiFiSSID returns an empty string, so
	            	    // the loop keeps polling until the quoted mSSID appears or time runs out.
	            	    if( getCurrentWiFiSSID() == null )
	            	    	continue;
	            	    else if( getCurrentWiFiSSID().equals( "\"" + mSSID + "\"" ) )
	            	    	break;
	            	}
	                
	                Log.d(TAG, "AccessPointControll connect() connect wifi finish " + (System.currentTimeMillis() - startTime));
	                return 0;
	            }     
	        }
	        
	        Log.w(TAG, "AccessPointControll 5. don't find the wifi connection not complete.... ");
		}
		else
		{
			Log.w(TAG, "AccessPointController::connect() wifi is Disabled");
		}
		
		return -1;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks ConnectivityManager on each call, so the result reflects the current link state.
		return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	public void enableWiFi() {
		mWifiManager.setWifiEnabled(true);
	}

	public void disableWiFi() {
		mWifiManager.setWifiEnabled(false);
	}

	public void disConnect() {
		mWifiManager.disconnect();
	}
	
	 /**
	  * Returns an empty string unless Wi-Fi is connected and reports a name. Otherwise it returns
	  * the name as WifiInfo gives it, which for a plain-text SSID includes surrounding quotes;
	  * hence connect() compares against the quoted form.
	  */
	 public String getCurrentWiFiSSID(){
		 	String retString = "";
		 	
		 	ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		 	boolean isConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		 	
		 	if( isConnected )	{
		 		WifiInfo info = mWifiManager.getConnectionInfo();
		 		if(info != null && !TextUtils.isEmpty(info.getSSID())){
		 			retString = info.getSSID();
		 		}
		 	}
		 	
			return retString;
	 }
	    
	public void scanWiFi(){
		
		mWifiManager.startScan();
	}
	
    /**
     * A linear search that returns the security of the first result whose SSID equals ssid
     * exactly, case included. An empty list or no match gives null.
     */
    public String getSecurityMode(String ssid, List<ScanResult> results){

        for (int i = 0; i < results.size(); i++) {
            if (ssid.equals( results.get(i).SSID) ){
                return getScanResultSecurity(results.get(i));
            } 
        }

        return null;
    }
    
    /**
     * Tests from the end of the array, so "EAP" beats WPA, which beats WEP. For example,
     * "[WPA2-PSK-CCMP][ESS]" gives WPA, "[WPA2-EAP-CCMP]" gives "EAP", and "[ESS]" gives OPEN.
     */
    public String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        Log.i(TAG, "* getScanResultSecurity cap = " + cap);
        final String[] securityModes = { WEP, WPA, "EAP" };
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        return OPEN;
    }
    
    /**
     * Latest scan results, written by the receiver and read by connect(); both sides lock on the
     * list itself.
     */
    ArrayList<ScanResult> mScanResult = new ArrayList<ScanResult>();
    Object scanLockObj = new Object();
    /**
     * True only while connect() is inside its scan wait; the receiver checks it before notifying
     * scanLockObj.
     */
    boolean mScanWait = false; 
    
    public static final String WPA = "WPA";
    public static final String WEP = "WEP";
    public static final String OPEN = "OPEN";
}
