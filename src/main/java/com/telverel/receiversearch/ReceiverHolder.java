/*
 * Holds one discovered receiver's address, SSID, display host name, existence flag and
 * announcement data, and reads its stored favorite flag, connection counter and last login time
 * from the "ReceiverDecvice" table. The constructor replaces a blank SSID with a bracketed
 * "unknown" string and picks a host name by fallback, so getSSID and getHostname never return
 * null. The three database readers share one cursor field: each closes any open cursor, queries,
 * and closes it again in finally, and each returns 0 or false when no row is found or a query
 * fails. Rows are matched on the IP and the SSID as held here, without the quote stripping
 * DeviceListAdapter applies.
 */
package com.telverel.receiversearch;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;

public class ReceiverHolder {
    private String m_IP = "";
    private String m_SSID = "";
    private String m_Hostname = "";
    private boolean m_Exits = false;
    private BaseStationProperty m_devAnnounce = null;
    /**
     * Shared by isFavorite, getCount and getLastLoginTime; each of them closes it before
     * returning.
     */
    Cursor m_Corsor = null;
    
    SQLiteDatabase m_ReceiverDB = null;
    public ReceiverHolder(Context context, String ip, String ssid, String hostname, boolean isExist, BaseStationProperty devAnnounce, SQLiteDatabase receiverdb)
    {
    	String strSSID_Unknown = "(" + context.getString(R.string.STR_SSID_UNKNOWN) + ")";
        m_IP = ip;
        
        Log.i("AWSENDER", "ReceiverHolder::ssid " + ssid);
          
        if(ssid == null)
        	m_SSID = strSSID_Unknown;
        else if(ssid.trim().isEmpty() || ssid.trim().equals(""))           //if ssid is empty, use the unknown placeholder
        	m_SSID = strSSID_Unknown;
        else
        	m_SSID = ssid;
        
        
        // Falls back in order to the raw SSID, then the IP, then the placeholder. For example, a
        // blank host name with SSID "Room1" gives "Room1", and a blank host name and SSID with IP
        // "A" gives "A".
        if(hostname == null || hostname.trim().isEmpty() || hostname.trim().equals("") )     // if hostname is empty , hostname will be set by ssid
        { 
            if(ssid == null || ssid.trim().isEmpty() || ssid.trim().equals("") )    // if ssid is empty too, hostname will be set by address
            { 
	            if(ip == null) // if address is null as well, hostname will be set to the unknown placeholder
	            	m_Hostname = strSSID_Unknown;
	            else
	            	m_Hostname = ip;
            }
            else{  
            	m_Hostname = ssid;
            }
            
        }else
        {
        	m_Hostname = hostname;
        }
        
        m_ReceiverDB = receiverdb;
        m_Exits = isExist;
        m_devAnnounce = devAnnounce;
    }
    public BaseStationProperty getDevAnnounce(){
        return m_devAnnounce;
    }
    
    public void setExits(boolean exists){
        m_Exits = exists;
    }
    
    public boolean isExits(){
        return m_Exits;
    }

	public String getSSID() {
		return m_SSID;
	}

	public String getIP() {
		return m_IP;
	}

	public String getHostname() {
		return m_Hostname;
	}
	
	/**
	 * Ignores null or blank host names.
	 */
	public void setHostname(String hostname) {
		if(hostname == null || hostname.trim().isEmpty() || hostname.trim().equals("") ) 
		{
            return;
        }else
        {
        	m_Hostname = hostname;
        }
	}

	/**
	 * Any non-zero stored value counts as favorite; a missing row leaves false, and a Throwable is
	 * swallowed without logging.
	 */
	public boolean isFavorite(){
        boolean favorite = false;
        
        if(m_Corsor != null)
        {
            if(!m_Corsor.isClosed()) 
                m_Corsor.close();
        }
        
        try
        {
            m_Corsor = get( new String[]{"favorite"},m_IP, m_SSID);
            int isFavorite = 0;
            
            if(m_Corsor != null && m_Corsor.moveToFirst())
                isFavorite = m_Corsor.getInt(0);
            
            favorite = isFavorite != 0 ;
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
            Log.e("AWSENDER", "ReceiverHolder::isFavorite()" + ex);
        }
        catch(Throwable t)
        {
            favorite = false;
        }
        finally
        {
        	if(m_Corsor != null)
                m_Corsor.close();
        }

        return favorite;
    }
	
	/**
	 * Reads the counter column; a missing row or any failure gives 0.
	 */
	public int getCount()
    {
        int count = 0;
        
        if(m_Corsor != null)
        {
            if(!m_Corsor.isClosed())
                m_Corsor.close();
        }
        
        try
        {
	        m_Corsor = get(new String[]{"counter"},m_IP, m_SSID);
	        
	        if(m_Corsor != null && m_Corsor.moveToFirst())
	            count = m_Corsor.getInt(0);
	        
        }
        catch(Exception ex)
        {
            count = 0;
            Log.e("AWSENDER", "ReceiverHolder::getCount()" + ex);
        }
        catch(Throwable t)
        {
            count = 0;
        }
        finally
        {
            if(m_Corsor != null)
                m_Corsor.close();
        }
        
        return count;
    }
    
    /**
     * Reads the last column as a long; a missing row or any failure gives 0.
     */
    public long getLastLoginTime()
    {
        long loginTime = 0;
        
        if(m_Corsor != null)
        {
            if(!m_Corsor.isClosed())
                m_Corsor.close();
        }
        
        try
        {
	        m_Corsor = get(new String[]{"last"},m_IP,m_SSID);
	        
	        if(m_Corsor != null && m_Corsor.moveToFirst())
	            loginTime = m_Corsor.getLong(0);
        
        }
        catch(Exception ex)
        {
            loginTime = 0;
            Log.e("AWSENDER", "ReceiverHolder::getLastLoginTime()" + ex);
        }
        catch(Throwable t)
        {
            loginTime = 0;
        }
        finally
        {
            if(m_Corsor != null)
                m_Corsor.close();
        }
        
        return loginTime;
    }
        
    /**
     * Unlike DeviceListAdapter.get, this does not move the cursor or catch errors, so callers call
     * moveToFirst and close the cursor themselves.
     */
    private Cursor get(String[] data,String ip, String ssid) throws SQLException {

        String where = "ip = ? and ssid = ?";
        
        Cursor cursor = m_ReceiverDB.query(true, "ReceiverDecvice", data,
                where, new String[]{String.valueOf(ip), String.valueOf(ssid)}, null, null, null, null);

        return cursor;
    }

}
