/*
 * Shows the screen-mirroring settings and keeps each choice in the default SharedPreferences.
 * Rotate, angular correction, quality, maximum resolution and image codec each store an index into
 * a string-array resource. Clicking one of them opens ScreenMirroringDialog with a type code from
 * 0 to 4, and the dialog calls ScreenMirroringDialogCallbackFun, which saves the index and shows
 * the matching string as the summary. Two checkboxes save booleans through their change listeners.
 * onCreate binds the preferences and creates the shared editor, so it must run before any listener
 * fires, and the host activity must be MainActivity.
 */
package com.telverel.screenmirroring;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telverel.actionbar.ActionBarAbs;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.screenmirroring.wps.WPSGlobal;

public class ScreenMirroringFragment extends
		PreferenceFragment implements ScreenMirroringDialog.ScreenMirroringDialogCallback {
	
	private ActionBarAbs mActionBar = null;
	private PresenterManager mPresenterManager = null;

	/**
	 * Holds the most recently opened dialog; each click replaces it with a new instance.
	 */
	private ScreenMirroringDialog mScreenMirroringDialog ;
	

	private SharedPreferences mSettings = null;
	/**
	 * One editor from onCreate is shared by every write path, and each put is followed by
	 * commit(), which writes synchronously before returning.
	 */
	private SharedPreferences.Editor mEditor = null;
	
	/**
	 * This key is used as written, while the other keys are read from string resources.
	 */
	private String KEY_last_session_benchmark = "LAST_SESSION_BENCHMARK";
	private Preference mPrefRotate = null;
	private Preference mPrefAngular_correction = null;
	private Preference mPrefQuality = null;
	private Preference mPrefMax_resolution = null;
	private Preference mPrefImage_codec = null;
	private CheckBoxPreference mPreRemote_control = null;
	private CheckBoxPreference mPreAudio_mirroring = null;
	private Preference mPrefLast_session_benchmark = null;
	/**
	 * A scratch array that is reloaded from a different resource before each lookup, so it carries
	 * nothing between calls.
	 */
	private String[] type_list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Throws ClassCastException if the fragment is attached to any activity other than
		// MainActivity.
		mPresenterManager = ((MainActivity) getActivity()).getPresenterManager();
		addPreferencesFromResource(R.xml.screen_mirroring);

		mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mEditor = mSettings.edit();

		// Each key must match a preference in R.xml.screen_mirroring; a missing one leaves null
		// here, and the listener setup below then throws NullPointerException.
		mPrefRotate = (Preference) findPreference(getString(R.string.PREF_SCREEN_MIRRORING_ROTATE));
		mPrefAngular_correction = (Preference) findPreference(getString(R.string.PREF_SCREEN_MIRRORING_AMGULAR_CORRECTION));
		mPrefQuality = (Preference) findPreference(getString(R.string.PREF_SCREEN_MIRRORING_QUALITY));
		mPrefMax_resolution= (Preference) findPreference(getString(R.string.PREF_SCREEN_MIRRORING_MAX_RESOLUTION));
		mPrefImage_codec = (Preference) findPreference(getString(R.string.PREF_SCREEN_MIRRORING_IMAGE_CODEC));
		mPreRemote_control = (CheckBoxPreference)findPreference(getString(R.string.PREF_SCREEN_MIRRORING_REMOTE_CONTROL));
		mPreAudio_mirroring = (CheckBoxPreference)findPreference(getString(R.string.PREF_SCREEN_MIRRORING_AUDIO_MIRRORING));
		mPrefLast_session_benchmark  = (Preference) findPreference(KEY_last_session_benchmark);
		
		mPrefRotate.setOnPreferenceClickListener(mRotateClickListener);
		mPrefAngular_correction.setOnPreferenceClickListener(mAngular_correctionClickListener);
		mPrefQuality.setOnPreferenceClickListener(mfQualityClickListener);
		mPrefMax_resolution.setOnPreferenceClickListener(mMax_resolutionClickListener);
		mPrefImage_codec.setOnPreferenceClickListener(mImage_codecClickListener);
		mPreRemote_control.setOnPreferenceChangeListener(mRemote_control_clickListener);
		mPreAudio_mirroring.setOnPreferenceChangeListener(mAudio_mirroring_clickListener);
		mPrefLast_session_benchmark.setOnPreferenceClickListener(mLast_session_benchmarkClickListener);
        
        // Each array is loaded just before it is indexed, so every summary shows the entry at that
        // preference's stored index.
        type_list = getResources().getStringArray(R.array.rotate_list_item);	
        // The stored value is an index; unset, it is 0 (the first entry), except quality and
        // maximum resolution, which default to 1 as MirroringViewModel reads them. If an array
        // shrinks below a saved index, this throws ArrayIndexOutOfBoundsException.
        mPrefRotate.setSummary(type_list[mSettings.getInt(getString(R.string.PREF_SCREEN_MIRRORING_ROTATE),0)]);
        
        type_list = getResources().getStringArray(R.array.angular_correction_list_item);
        mPrefAngular_correction.setSummary(type_list[mSettings.getInt(getString(R.string.PREF_SCREEN_MIRRORING_AMGULAR_CORRECTION),0)]);
        
        type_list = getResources().getStringArray(R.array.quality_list_item);
        mPrefQuality.setSummary(type_list[mSettings.getInt(getString(R.string.PREF_SCREEN_MIRRORING_QUALITY),1)]);
        
        type_list = getResources().getStringArray(R.array.max_resolution_list_item);
        mPrefMax_resolution.setSummary(type_list[mSettings.getInt(getString(R.string.PREF_SCREEN_MIRRORING_MAX_RESOLUTION),1)]);
        
        type_list = getResources().getStringArray(R.array.image_codec_list_item);
        mPrefImage_codec.setSummary(type_list[mSettings.getInt(getString(R.string.PREF_SCREEN_MIRRORING_IMAGE_CODEC),0)]);
        
        // When this flag is false, quality and maximum resolution are the only list entries left
        // on screen; the summaries above were still set on the removed entries.
        if (!WPSGlobal.bGainSysMirroring){
        	getPreferenceScreen().removePreference(mPrefRotate);
        	getPreferenceScreen().removePreference(mPrefAngular_correction);
        	getPreferenceScreen().removePreference(mPrefImage_codec);
        	
        }
        
		// These options are always hidden
        getPreferenceScreen().removePreference(mPreRemote_control);
        getPreferenceScreen().removePreference(mPreAudio_mirroring);
        getPreferenceScreen().removePreference(mPrefLast_session_benchmark);
         
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// super builds the standard preference layout, whose list has the id android.R.id.list.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if(view != null) {
			ListView lv = (ListView) view.findViewById(android.R.id.list);
			// setPadding takes pixels, so the 30 left and right margins do not scale with screen
			// density.
			lv.setPadding(30, 0, 30, 0);
		}
		
		return view;
	}

	
	/**
	 * refreshUI is called with code 21 before super.onResume(), each time the fragment resumes.
	 */
	@Override
	public void onResume() {
		((MainActivity) getActivity()).refreshUI(21);
		super.onResume();			
	}
	
	 /**
	  * Each of the five click listeners opens a new dialog whose type code picks both the list
	  * shown and the case handled in ScreenMirroringDialogCallbackFun: 0 rotate, 1 angular
	  * correction, 2 quality, 3 maximum resolution, 4 image codec. Returning false leaves the
	  * click unconsumed, so the preference's default click handling still runs.
	  */
	 Preference.OnPreferenceClickListener mRotateClickListener = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mScreenMirroringDialog = new ScreenMirroringDialog(getActivity(), ScreenMirroringFragment.this, 0);
				mScreenMirroringDialog.show(); 
				return false;
			}
		};
		Preference.OnPreferenceClickListener mAngular_correctionClickListener = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mScreenMirroringDialog = new ScreenMirroringDialog(getActivity(), ScreenMirroringFragment.this, 1);
				mScreenMirroringDialog.show(); 
				return false;
			}
		};
		Preference.OnPreferenceClickListener mfQualityClickListener = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mScreenMirroringDialog = new ScreenMirroringDialog(getActivity(), ScreenMirroringFragment.this, 2);
				mScreenMirroringDialog.show(); 
				return false;
			}
		};
		Preference.OnPreferenceClickListener mMax_resolutionClickListener = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mScreenMirroringDialog = new ScreenMirroringDialog(getActivity(), ScreenMirroringFragment.this, 3);
				mScreenMirroringDialog.show(); 
				return false;
			}
		};
		Preference.OnPreferenceClickListener mImage_codecClickListener = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mScreenMirroringDialog = new ScreenMirroringDialog(getActivity(), ScreenMirroringFragment.this, 4);
				mScreenMirroringDialog.show(); 
				return false;
			}
		};
		Preference.OnPreferenceClickListener mLast_session_benchmarkClickListener = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				return false;
			}
		};
		Preference.OnPreferenceChangeListener  mAudio_mirroring_clickListener = new Preference.OnPreferenceChangeListener() {
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	// Only a Boolean is written, under the audio mirroring key, and it is committed at
	        	// once; returning true in every case lets the checkbox take the new state.
	        	if (newValue instanceof Boolean) {
	        		Boolean nIntValue = (Boolean) newValue;
	        		mEditor.putBoolean(getString(R.string.PREF_SCREEN_MIRRORING_AUDIO_MIRRORING),nIntValue);
	        		mEditor.commit();
	        	}
	            return true;
	        }
	    };
	    Preference.OnPreferenceChangeListener  mRemote_control_clickListener = new Preference.OnPreferenceChangeListener() {
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	// Same as the audio listener, but the value goes under the remote control key.
	        	if (newValue instanceof Boolean) {
	        		Boolean nIntValue = (Boolean) newValue;
	        		mEditor.putBoolean(getString(R.string.PREF_SCREEN_MIRRORING_REMOTE_CONTROL),nIntValue);
	        		mEditor.commit();
	        	}
	            return true;
	        }
	    };
	/**
	 * Called by the dialog when a row is tapped. nSel is a zero-based position in the same array
	 * the dialog showed for nType, so it indexes type_list directly. For example, type 3 with nSel
	 * 0 stores 0 under the maximum resolution key and sets the summary to that array's first
	 * entry. The value is committed before the summary changes, and a type outside 0 to 4 changes
	 * nothing.
	 */
	@Override
	public void ScreenMirroringDialogCallbackFun(int nType, int nSel) {
		switch (nType) {
		case 0:
			type_list = getResources().getStringArray(R.array.rotate_list_item);
			mEditor.putInt(getString(R.string.PREF_SCREEN_MIRRORING_ROTATE),nSel);
   			mEditor.commit();
   			mPrefRotate.setSummary(type_list[nSel]);
			break;
		case 1:
			type_list = getResources().getStringArray(R.array.angular_correction_list_item);
			mEditor.putInt(getString(R.string.PREF_SCREEN_MIRRORING_AMGULAR_CORRECTION),nSel);
   			mEditor.commit();
			mPrefAngular_correction.setSummary(type_list[nSel]);
			break;
		case 2:
			type_list = getResources().getStringArray(R.array.quality_list_item);
			mEditor.putInt(getString(R.string.PREF_SCREEN_MIRRORING_QUALITY),nSel);
   			mEditor.commit();
			mPrefQuality.setSummary(type_list[nSel]);
			break;
		case 3:
			type_list = getResources().getStringArray(R.array.max_resolution_list_item);
			mEditor.putInt(getString(R.string.PREF_SCREEN_MIRRORING_MAX_RESOLUTION),nSel);
   			mEditor.commit();
   			mPrefMax_resolution.setSummary(type_list[nSel]);
			break;
		case 4:
			type_list = getResources().getStringArray(R.array.image_codec_list_item);
			mEditor.putInt(getString(R.string.PREF_SCREEN_MIRRORING_IMAGE_CODEC),nSel);
   			mEditor.commit();
			mPrefImage_codec.setSummary(type_list[nSel]);
			break;
		}
	}
	
}
