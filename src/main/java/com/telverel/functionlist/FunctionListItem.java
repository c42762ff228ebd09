/*
 * Keeps the ordered list of app functions and the subset checked for the home screen. Both are
 * stored in the default SharedPreferences as comma-joined titles under FunctionList and HomeList.
 * Construction loads the stored lists through GetDragList and reconciles them with the
 * function_name_list_item resource; the object is then shared through getInstance. Callers edit
 * entries with add, remove and setChecked, then call SaveDragList, which rebuilds the home list
 * from the check states, writes both keys and notifies the listener.
 */
package com.telverel.functionlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.telverel.mirrorop.presenter.R;
import com.telverel.screenmirroring.wps.WPSGlobal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FunctionListItem {
	static final String SETTING_FUNCTION_LIST_TAG = "FunctionList";
	static final String SETTING_HOME_LIST_TAG = "HomeList";
    public interface FunctionListListener {
    	public abstract void onUpdateList();
    }
    
    private FunctionListListener mFunctionListener;
	SharedPreferences mSettings = null;
	SharedPreferences.Editor mEditor = null; 
	Context mContext;
	List<DragListItem> mList; 
	List<String> mHomeList;
	//Set default item
	List<String> mDefaultList1 = Arrays.asList(   
			"ScreenMirroring",
			"Document",    
			"Photo",      
			"Camera");
	List<String> mDefaultList2 = Arrays.asList(   
			"Document",    
			"Photo",      
			"Camera");
	
    static FunctionListItem sFunctionListItem = null;
	
	static public FunctionListItem getInstance(Context context, boolean isClickShare) {
    	
    	// Later calls return the stored instance and ignore both arguments.
    	if (sFunctionListItem == null)
    		return new FunctionListItem(context, isClickShare);
    	
    	return sFunctionListItem;
    }

	private  FunctionListItem(Context c, boolean isClickShare) {
		Log.d("AWSENDER", "FunctionListItem::Create  Android version : "+Build.VERSION.SDK_INT + ", isClickShare = "+ isClickShare);
		mContext = c;
		mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
		mEditor = mSettings.edit();
		mList = new ArrayList<DragListItem>(); 
		mHomeList = new ArrayList<String>();
		
		GetDragList(false);
		
		sFunctionListItem = this;
	}
	
	private void GetDragList(boolean isClickShare) {
		Object tmp_ListObj = (Object)mSettings.getAll().get(SETTING_FUNCTION_LIST_TAG);
		Object tmp_HomeListObj = (Object)mSettings.getAll().get(SETTING_HOME_LIST_TAG);
		// The base list is the resource array minus SnapShot, and also minus ScreenMirroring
		// unless one of the two WPSGlobal mirroring flags is set. Stored lists are trimmed and
		// extended to match it.
		List<String> mbaseList = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.function_name_list_item)));
		boolean change = false;
		
		if(mbaseList.contains("SnapShot"))
			mbaseList.remove("SnapShot");		
		
		if(!WPSGlobal.bGainSysMirroring && !WPSGlobal.bUseMediaProjection)
			mbaseList.remove("ScreenMirroring");
		
		
		if (tmp_HomeListObj == null) { // first startup app, set default value
			// The default home list leaves out ScreenMirroring under the same flag test used for
			// the base list.
			mHomeList = !WPSGlobal.bGainSysMirroring && !WPSGlobal.bUseMediaProjection ? mDefaultList2: mDefaultList1;
			change = true;
		} else {
			mHomeList = new ArrayList<String>(Arrays.asList(TextUtils.split(String.valueOf(tmp_HomeListObj), ",")));
			
			if(!mbaseList.containsAll(mHomeList)){
				// Home titles that are no longer in the base list are dropped, and change forces a
				// save so the stored value is corrected.
				mHomeList.retainAll(mbaseList);
				change = true;
			}	
		}
	

		if (tmp_ListObj == null || String.valueOf(tmp_ListObj).isEmpty()) {// first startup app, set default value
			for (String item : mbaseList) {
				if (mHomeList.contains(item)) {
					mList.add(new DragListItem(mContext, item, true, false));
				} else {
					mList.add(new DragListItem(mContext, item, false, false));
				}
				
				Log.d("AWSENDER", "Function List : " + item);
			}
		} else {
			// For example, stored Photo,Document,Old against base Document,Photo,Camera is trimmed
			// to Photo,Document, and then Camera is appended to give Photo,Document,Camera. The
			// user's order is kept, and new functions go to the end in resource order.
			List<String> tmp_List = new ArrayList<String>(Arrays.asList(TextUtils.split(String.valueOf(tmp_ListObj), ",")));
			
			
			if(!mbaseList.containsAll(tmp_List)){
				tmp_List.retainAll(mbaseList);
				change = true;
			}	
			
			if(!tmp_List.containsAll(mbaseList)) {
				for(String item : mbaseList) {
                    if(!tmp_List.contains(item)){
                    	tmp_List.add(item);
                    	change = true;
                    }
                }
				
			}	

			// Each item is checked exactly when its title is in the home list.
			for (String item : tmp_List) {
				if(mHomeList.contains(item)) { 
					mList.add(new DragListItem(mContext, item, true, false));
				} else {
					mList.add(new DragListItem(mContext, item, false, false));
				}
				
				Log.d("AWSENDER", "Function List : " + item);
			}
		}
		
		Log.d("AWSENDER", "Home List: "+mHomeList.toString());
		
		if(change)
			SaveDragList();		
	}

	public void setListener(FunctionListListener listener) {
		this.mFunctionListener = listener;
	}
	
	public void releaseListener() {
		mFunctionListener = null;
	}
    
	public void RefreshDragList(List<DragListItem> list) {
		// A null list, or one of a different size, is ignored, so this can reorder items but never
		// add or drop them. Because mList becomes a copy, a reference taken earlier from
		// GetFunctionList no longer sees later edits.
		if (list != null && list.size() == mList.size()) {
			mList = new ArrayList<DragListItem>(list);
			
			RefreshHomeList();
		}
	}
	
	public void RefreshHomeList() {			//Rebuild the home list from the checked items
		mHomeList = new ArrayList<String>(); 
		
		for(DragListItem item : mList) {
    		if(item.item_status)
    			mHomeList.add(item.item_title);
    	}
	}
	
	public void SaveDragList() {
		Log.d("AWSENDER", "FunctionListItem::SaveDragList"); 
		
		// Rebuilding from mList first makes the saved HomeList follow the current check states and
		// the function-list order, not the order it was loaded in.
		RefreshDragList(mList);
		
		//Save Function list
		List<String> tmp_list = new ArrayList<String>();

		for (DragListItem item : mList) {
			tmp_list.add(item.item_title);
		}
		
		String str = TextUtils.join(",", tmp_list);		
		mEditor.putString(SETTING_FUNCTION_LIST_TAG, str);
		
		//Save Home Function List -- Home list
	    String strh = TextUtils.join(",", mHomeList);		
		mEditor.putString(SETTING_HOME_LIST_TAG, strh);	
		
		mEditor.commit();
		
		if (mFunctionListener != null) {
			mFunctionListener.onUpdateList();
		}		
    }
	
	public void add(int index, DragListItem item) {
		mList.add(index, item);
    }
    
    public void remove(int index) {
    	
    	mList.remove(index);
		
    }
    
    public void remove(DragListItem item) {
		mList.remove(item);
    }

    /**
     * index must lie in 0..getCount() - 1, otherwise List.get throws.
     */
    public void setChecked(int index, boolean checked) {

		mList.get(index).item_status = checked;
    }
    
    public List<DragListItem> GetFunctionList() {
    	return mList;
    }
    
    /**
     * Reflects setChecked changes only after RefreshHomeList or SaveDragList has run.
     */
    public List<String> GetHomeFunctionList() {
    	return mHomeList;
    }
	
	public int getCount() {
		return mList.size();
	}
	
	public DragListItem GetItemInfo(int index) {
		// Indices at or past the end return null; a negative index reaches List.get and throws.
		if (index >= mList.size()) 
			return null;
			
		return mList.get(index);
	}	
	
	/** Index of the item titled id, or -1 when there is none. */
	public int getPosition(String id) {
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).item_title.equals(id))
				return i;
		}
		return -1;
	}
}
