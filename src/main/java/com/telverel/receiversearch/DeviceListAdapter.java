/*
 * Binds a list of ReceiverHolder entries to list rows and keeps each receiver's favorite state in
 * the "ReceiverDecvice" table of the SQLite database passed in. Each row shows the receiver's
 * name, an icon picked from its host name, and a favorite toggle. getView reads the favorite state
 * through isFavorite, which queries through get. A click on the toggle either inserts a row or
 * updates the existing one, then calls the registered listener. The items list drives what is
 * shown, while original_items is the list isExist searches to decide whether a row is drawn grey.
 * setList and removeItem change both lists, and release recycles the icon bitmaps and nulls both
 * lists, so it belongs at the end of the adapter's use.
 */
package com.telverel.receiversearch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    private Context m_Context = null;
    private Filter mFilter = null;
    private LayoutInflater mInflater;
    /**
     * Compared with each row's IP in getView, where the matching row's icon is shown selected; it
     * stays empty until setConnectIP is called.
     */
    private String mConnectIP = "";
    private ArrayList<ReceiverHolder> items;
    /**
     * A second, separate copy of the same entries, searched by isExist rather than shown.
     */
    private ArrayList<ReceiverHolder> original_items;
    private Bitmap mIconFavorite;
    private Bitmap mIconUnFavorite;
    SQLiteDatabase m_ReceiverDB = null;
   
    OnFavoriteSelectedListener m_FavoriteListener = null;
  
    /**
     * Caches one row's views together with the ip, ssid and host name of the receiver the row is
     * currently bound to; the click listener reads these fields at click time, so a recycled row
     * acts on whichever receiver it shows now.
     */
    private class ViewHolder {
        String ip = "";
        String ssid = "";
        String hostname = "";
        TextView device_name;
        ImageButton IB_Favorite;
        ImageView icon;
    }
    
    /**
     * Both lists get their own copies of Device_Items, so later changes to the caller's list
     * appear only after setList. The two star bitmaps are decoded once here and shared by every
     * row.
     */
    public DeviceListAdapter(Context context,ArrayList<ReceiverHolder> Device_Items, SQLiteDatabase receiverdb, boolean Indoor) {
        mInflater = LayoutInflater.from(context);
        m_Context =  context;
        m_ReceiverDB = receiverdb;
       
        mIconUnFavorite = BitmapFactory.decodeResource(context.getResources(), R.drawable.vitali_btn_fav);
        mIconFavorite = BitmapFactory.decodeResource(context.getResources(), R.drawable.vitali_btn_fav_press);
        
        items = new ArrayList<ReceiverHolder>();
        items.addAll(Device_Items);
        original_items = new ArrayList<ReceiverHolder>();
        original_items.addAll(Device_Items);
    }
    
    /**
     * Replaces the contents of both lists with the same entries. After release both lists are
     * null, so only the change notification runs.
     */
    public void setList(ArrayList<ReceiverHolder> Device_Items)
    {
    	if(items != null)
    	{
    		items.clear();
    		items.addAll(Device_Items);
    	}
    	
    	if(original_items != null)
    	{
    		original_items.clear();
    		original_items.addAll(Device_Items);
    	}
    	
    	notifyDataSetChanged();
    }
    public ArrayList<ReceiverHolder> getList(){
        return items;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with an entry when the list changes.
        return position;
    }
    
    /**
     * Deletes the entry's database row by its ip and ssid, then removes index i from both lists.
     * An out-of-range i throws at the first items.get, before anything is deleted, and the
     * exception is only logged.
     */
    public void removeItem(int i)
    {
        try
        {
        	delete(items.get(i).getIP(), items.get(i).getSSID());
        	items.remove(i);
            original_items.remove(i);
        	
           
            notifyDataSetChanged();
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
            Log.e("AWSENDER", "DeviceLisAdapter::removeItem" + ex);
        }
       
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        // The entry may be null; the branch further down draws such a row blank.
        ReceiverHolder HolderTag = (ReceiverHolder) items.get(position);
        
        // A new row is inflated and wired only once; a recycled row gets its holder back from the
        // view tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.vitali_device_item, null);
            holder = new ViewHolder();
            holder.device_name = (TextView) convertView.findViewById(R.id.device_name);
            holder.IB_Favorite = (ImageButton) convertView.findViewById(R.id.ib_favorite);
            holder.IB_Favorite.setImageBitmap(mIconUnFavorite);
            try
            {
                // The icon is looked up with an id from com.artifex.solib.R; if the lookup throws,
                // the exception is logged and icon stays null.
                holder.icon = (ImageView) convertView.findViewById(com.artifex.solib.R.id.icon);
            }
            catch(Exception ex)
            {
                Log.e("AWSENDER", ex.toString());
            }
            
           
            
            if(holder.IB_Favorite != null)
            {
                final ViewHolder viewHolder = holder;
                // Attached once per inflated row. The image bitmap is not changed here; getView
                // sets it from the database on the next bind.
                holder.IB_Favorite.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            String ssid = viewHolder.ssid;
                            String ip =  viewHolder.ip;
                           
                            Log.i("AWSENDER", "DeviceListAdapter::ip = " + ip + " ssid = " + ssid);
                            // The new selection state decides the stored value: for example, an
                            // unselected button becomes selected, so favorite is 1.
                            v.setSelected( !v.isSelected() );
                            
                            Cursor cur = get(new String[]{"ip"},ip,ssid);
                            int favorite = v.isSelected() ? 1:0;
                            // With no row for this ip and ssid, a new row is inserted with last
                            // and counter set to 0. Otherwise only favorite and hostname are
                            // updated, so last and counter keep their values.
                            if(cur.getCount() == 0 || cur == null)
                            {
                                insert(ip,ssid,favorite,0,0,viewHolder.hostname);
                            }
                            else
                            {
                            	ContentValues Values = new ContentValues();
                            	
                            	Values.put("favorite", favorite);
                            	Values.put("hostname", viewHolder.hostname);
                                update(Values,ip,ssid);
                            }
                            
                            if (cur != null) {
                				cur.close();
                			}
                            
                            if(m_FavoriteListener != null)
                            {
                                m_FavoriteListener.onFavoriteSelected();
                            }
                            
                        }
                        catch(Exception ex)
                        {
                            Log.e("AWSENDER", "DeviceListAdapter ::" + ex);
                        }
                    }
                });
            }
            
            
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry gets an empty bold label, and its icon and favorite button are hidden.
        if (HolderTag == null)
        {
            holder.device_name.setSingleLine(false);
            holder.device_name.setText("");
            holder.device_name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            
            holder.icon.setImageBitmap(null);
            holder.icon.setVisibility(android.view.View.GONE);
            if(holder.IB_Favorite != null)
            {
                holder.IB_Favorite.setVisibility(android.view.View.GONE);
            }
        } else {
            holder.ip = HolderTag.getIP();
            holder.ssid = HolderTag.getSSID();
            holder.hostname = HolderTag.getHostname();
            holder.icon.setVisibility(View.VISIBLE);
            
            
            if(holder.IB_Favorite != null)
            {
                holder.IB_Favorite.setVisibility(View.VISIBLE);
                // The favorite state is read from the database on every bind, so it reflects
                // clicks made through any row.
                if(isFavorite(holder.ip,holder.ssid))
                {
                    holder.IB_Favorite.setSelected(true);
                    holder.IB_Favorite.setImageBitmap(mIconFavorite);
                }else{
                    holder.IB_Favorite.setSelected(false);
                    holder.IB_Favorite.setImageBitmap(mIconUnFavorite);
                }
            }
            
            // A receiver that isExist cannot find, or that is flagged as absent, is shown silver
            // with a disabled icon. Otherwise the row whose IP equals mConnectIP gets a selected
            // icon.
            if(!isExist(holder.ip,holder.ssid,holder.hostname))
            {
                holder.device_name.setTextColor(m_Context.getResources().getColor(R.color.Silver));
                holder.icon.setEnabled(false);
            }
            else if(holder.ip.equals(mConnectIP))
            {
                holder.device_name.setTextColor(m_Context.getResources().getColor(R.color.VitaliTextColor));
                holder.icon.setEnabled(true);
                holder.icon.setSelected(true);
            }
            else
            {
                holder.device_name.setTextColor(m_Context.getResources().getColor(R.color.VitaliTextColor));
                holder.icon.setEnabled(true);
                holder.icon.setSelected(false);
            }
            
            // The first matching test wins, and every test is case-insensitive. For example, host
            // name "Android TV Box" contains "tv", which is tested before "android", so it gets
            // the TV icon. Only the mac test also looks at the SSID, for "ios".
            if(holder.hostname.toLowerCase().contains("window"))
                holder.icon.setImageResource(R.drawable.vitali_icon_windows);
            else if(holder.hostname.toLowerCase().contains("tv"))
                holder.icon.setImageResource(R.drawable.vitali_icon_tv);
            else if(holder.hostname.toLowerCase().contains("mac") || holder.ssid.toLowerCase().contains("ios"))
                holder.icon.setImageResource(R.drawable.vitali_icon_mac_ios);
            else if(holder.hostname.toLowerCase().contains("android"))
                holder.icon.setImageResource(R.drawable.vitali_icon_android);
            else if(holder.hostname.toLowerCase().contains("projector"))
                holder.icon.setImageResource(R.drawable.vitali_icon_projector);
            else
                holder.icon.setImageResource(R.drawable.vitali_icon_wireless);

            holder.device_name.setText(holder.hostname);
            
            // The cast requires device_name to sit in a RelativeLayout; the rule centers the label
            // vertically.
            RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) holder.device_name.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL); 
            holder.device_name.setLayoutParams(params);
        }
        
        return convertView;
    }

    /**
     * Returns distinct rows holding the requested columns for this ip and ssid, already moved to
     * the first row. The caller must close the cursor. On any exception it logs and returns null,
     * even though SQLException is declared.
     */
    public Cursor get(String[] data, String ip, String ssid) throws SQLException {

        // quotes are stripped from the SSID before it is stored or matched
        if(ssid.contains("'"))
            ssid = ssid.replace("'", "");

        try
        {
	        String where = "ip = ? and ssid = ?";
	
	        Cursor cursor = m_ReceiverDB.query(true, "ReceiverDecvice", data,
	                where, new String[]{String.valueOf(ip), ssid}, null, null, null, null);
	
	        if (cursor != null) {
	            cursor.moveToFirst();
	        }
	        return cursor;
	        
        }catch(Exception ex)
        {
        	ex.printStackTrace();
        	Log.e("AWSENDER", "DeviceListAdapter::get()" + ex);
        	return null;
        }
    }
    
    /**
     * Strips quotes from the SSID the same way get does, so later lookups with the original SSID
     * find this row.
     */
    public void insert(String ip,String ssid,int favorite,long last,int count,String hostname)
    {
        if(ssid.contains("'"))
            ssid = ssid.replace("'", "");
        
        ContentValues values = new ContentValues();
        values.put("ip", ip);
        values.put("ssid", ssid);
        values.put("favorite", favorite);
        values.put("last", (long) last);
        values.put("counter", count);
        values.put("hostname", hostname);

        m_ReceiverDB.insert("ReceiverDecvice", null, values);
    }
    
    /**
     * Strips quotes from the SSID as insert does, so the key matches the stored row; success is
     * judged by the count of rows deleted.
     */
    public void delete(String ip,String ssid)
    {
        String where = "ip = ? and ssid = ?";
        String[] whereArgs = new String[]{String.valueOf(ip), ((ssid.contains("\'")) ? ssid.replace("\'", "") : ssid)};
        
        if(m_ReceiverDB.delete("ReceiverDecvice", where, whereArgs) > 0)
        {
            Log.i("AWSENDER", "DeviceListAdapter:: delete data success");
        }
        else
        {
            Log.e("AWSENDER", "DeviceListAdapter:: delete data fail");
        }
    }
    
    /**
     * Changes only the columns present in values. Zero rows matched is logged as a failure, and no
     * row is created.
     */
    public void update(ContentValues values,String ip,String ssid)
    {
        String where = "ip = ? and ssid = ?";
        String[] whereArgs = new String[]{String.valueOf(ip), ((ssid.contains("\'")) ? ssid.replace("\'", "") : ssid)};
        
        if(m_ReceiverDB.update("ReceiverDecvice", values, where, whereArgs)>0)
        {
            Log.i("AWSENDER", "DeviceListAdapter:: update data success");
        }else
        {
            Log.e("AWSENDER", "DeviceListAdapter:: update data fail");
        }
    }

    public void setConnectIP(String ip)
    {
        mConnectIP = ip;
    }
    
    /**
     * Returns true only when a row exists and its favorite value is non-zero. A missing row, a
     * null cursor or any exception gives false, and the cursor is always closed in finally.
     */
    public boolean isFavorite(String ip,String ssid)
    {
        if(ssid.contains("'"))
            ssid = ssid.replace("\'", "");

        Cursor cur = null;
        try{
            cur = get(new String[]{"favorite"},ip,ssid);
            
            int favorite = 0;
            if(cur != null && cur.moveToFirst())
                favorite = cur.getInt(0);
            else return false;
            
            if(favorite == 0)
                return false;
            else return true;
            
        }catch(Exception ex)
        {
            ex.printStackTrace();
            Log.e("AWSENDER", "DeviceListAdapter::isFavorite()" + ex);
            return false;
        }finally{
            if (cur != null) {
            	cur.close();
			}
        }
    }
    
    
    /**
     * Scans original_items in order. The first entry whose IP matches and whose SSID or host name
     * also matches returns its existence flag. For example, an entry with IP A, SSID X and host H
     * matches a call with IP A, SSID Y and host H through the host name. With no match, the result
     * is false.
     */
    public boolean isExist(String ip,String ssid,String hostname)
    {
        for(int i = 0;i<original_items.size();i++)
        {
        	String _ssid = original_items.get(i).getSSID();
            if(original_items.get(i).getIP().equals(ip) && _ssid.equals(ssid))
                return original_items.get(i).isExits();
            
            String _hostname = original_items.get(i).getHostname();
            if(original_items.get(i).getIP().equals(ip) && _hostname.equals(hostname))
                return original_items.get(i).isExits();
        }
        
        return false;
    }
    
    /**
     * Recycled bitmaps can no longer be drawn, and both lists end up null.
     */
    public void release()
    {
        if(mIconFavorite != null)
        {
        	mIconFavorite.recycle();
        }
        
        if(mIconUnFavorite != null)
        {
        	mIconUnFavorite.recycle();
        }
        
        if(items!= null)
        {
        	items.clear();
        }
        
        if(original_items != null)
        {
        	original_items.clear();
        }
        
        items = null;
        original_items = null;
    }

    /**
     * Called after each favorite click has written to the database.
     */
    public static interface OnFavoriteSelectedListener
    {
        public void onFavoriteSelected();
    }
    
    public void setOnFavoriteSelectedListener(OnFavoriteSelectedListener listener)
    {
        m_FavoriteListener = listener;
    }
}
