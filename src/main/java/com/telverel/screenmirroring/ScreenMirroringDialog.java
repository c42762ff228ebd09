/*
 * Shows one list of mirroring choices in an alert dialog and hands the tapped position back to the
 * fragment that opened it. The constructor stores a type code from 0 to 4 and the owning fragment.
 * onCreate loads the layout, casts that fragment to the callback interface and fills the list from
 * the string array that the type selects. A tap sends the type and position to the callback and
 * then cancels the dialog.
 */
package com.telverel.screenmirroring;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.R;

public class ScreenMirroringDialog extends AlertDialog {
	/**
	 * Receives the choice: nType is the code given to the constructor and nSel is the zero-based
	 * row position within that type's array.
	 */
	interface ScreenMirroringDialogCallback{
		
		void ScreenMirroringDialogCallbackFun(int nType ,int nSel);
	}
	private ListView list_screen_mirroring;
	private TextView btnok;
	private TextView btncancel;
	private Context mContext;
	private int mType = 0;
	private String[] rotate_list;
	private String[] angular_correction_list;
	private String[] quality_list;
	private String[] max_resolution_list;
	private String[] image_codec_list;
	private ScreenMirroringDialogCallback mScreenMirroringDialogCallback;
	private PreferenceFragment mPreferenceFragment;
	protected ScreenMirroringDialog(Context context,  PreferenceFragment PreferenceFragment,int nType) {  
		super(context);
		mContext = context;
		mType = nType;

		mPreferenceFragment = PreferenceFragment;
	}  
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vitali_screen_mirroring_dialog);
		list_screen_mirroring =  (ListView) findViewById(R.id.screen_mirroring_list);
		btnok = (TextView) findViewById(R.id.btn_save);
		btncancel = (TextView) findViewById(R.id.btn_cancel);
		// The fragment passed to the constructor must implement the callback; if it does not,
		// ClassCastException is thrown here, when the dialog is created, not at construction.
		mScreenMirroringDialogCallback = (ScreenMirroringDialogCallback)mPreferenceFragment;
		
		rotate_list = mContext.getResources().getStringArray(R.array.rotate_list_item);
		angular_correction_list = mContext.getResources().getStringArray(R.array.angular_correction_list_item);
		quality_list = mContext.getResources().getStringArray(R.array.quality_list_item);
		max_resolution_list = mContext.getResources().getStringArray(R.array.max_resolution_list_item);
		image_codec_list = mContext.getResources().getStringArray(R.array.image_codec_list_item);
		// A type outside 0 to 4 matches no case, so no adapter is set and the list stays empty.
		switch (mType) {
		case 0:
			list_screen_mirroring.setAdapter(new ArrayAdapter<String>(mContext,
					android.R.layout.simple_list_item_1, rotate_list));
			break;
		case 1:
			list_screen_mirroring.setAdapter(new ArrayAdapter<String>(mContext,
					android.R.layout.simple_list_item_1, angular_correction_list));
			break;
		case 2:
			list_screen_mirroring.setAdapter(new ArrayAdapter<String>(mContext,
					android.R.layout.simple_list_item_1, quality_list));
			break;
		case 3:
			list_screen_mirroring.setAdapter(new ArrayAdapter<String>(mContext,
					android.R.layout.simple_list_item_1, max_resolution_list));
			break;
		case 4:
			list_screen_mirroring.setAdapter(new ArrayAdapter<String>(mContext,
					android.R.layout.simple_list_item_1, image_codec_list));
			break;
		}
		
		list_screen_mirroring.setOnItemClickListener(ItemClickListener); 
		
	}  
	AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){        	
			mScreenMirroringDialogCallback.ScreenMirroringDialogCallbackFun(mType, position);
			// cancel() runs after the callback, so one tap makes exactly one selection and closes
			// the dialog.
			cancel();

		}
	};
}
