/*
 * Edits the stored receiver login name in a small dialog. It opens with the given name in the
 * field and the soft keyboard forced up. Save writes the field's text to the default
 * SharedPreferences under the PREF_IDX_RECEIVER_LOGIN_NAME key and then calls the owning fragment
 * back, while Cancel only closes. Both buttons make the field non-editable and hide the keyboard
 * before calling cancel().
 */
package com.telverel.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.R;

public class SettingUsernameDialog extends AlertDialog {
	private Context mContext = null;
	SettingUsernameDialogCallBack mSettingUsernameDialogCallBack;
	private TextView btnCancel;
	private TextView btnSave;
	private EditText edUserName;
	private String mUserName = "";
	private InputMethodManager imm;
	private SharedPreferences mSettings = null;
	private android.content.SharedPreferences.Editor mEditor = null;
	private PreferenceFragment mPreferenceFragment;

	public interface SettingUsernameDialogCallBack {
		public void SettingUsernameDialogCallBackFun();
	}

	/**
	 * Only stores the arguments; views, preferences and the callback are looked up in onCreate.
	 */
	protected SettingUsernameDialog(Context context, PreferenceFragment preferenceFragment, String username) {
		super(context);
		mContext = context;
		mUserName = username;
		mPreferenceFragment = preferenceFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vitali_setting_username_dialog);

		// The fragment passed in must implement SettingUsernameDialogCallBack; otherwise this cast
		// throws ClassCastException when the dialog is first shown.
		mSettingUsernameDialogCallBack = (SettingUsernameDialogCallBack) mPreferenceFragment;
		
		mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
	    mEditor = mSettings.edit();
		
		Init();
	}

	private void Init() {
		btnCancel = (TextView) findViewById(R.id.btn_cancel);
		btnSave = (TextView) findViewById(R.id.btn_save);
		edUserName = (EditText) findViewById(R.id.ed_username);

		edUserName.setText(mUserName);
		edUserName.setSelection(edUserName.length());// set cursor to end
		
		imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why each close
		// path hides it itself.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				edUserName.setInputType(InputType.TYPE_NULL);
				closeKeykeyboard();
				cancel();
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mEditor.putString(mContext.getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME), edUserName.getText()
						.toString());
				// commit() writes synchronously, so the preference already holds the new name when
				// the fragment is notified; an empty field stores an empty string.
				mEditor.commit();

				// notify
				mSettingUsernameDialogCallBack.SettingUsernameDialogCallBackFun();
				
				edUserName.setInputType(InputType.TYPE_NULL);
				closeKeykeyboard();
				cancel();
			}
		});
		
		
	}
	
	/**
	 * The back key and a touch outside also close the dialog through here, so the forced keyboard
	 * is hidden for them too.
	 */
	@Override
	public void cancel() {
		// edUserName and imm are both set in Init, so if cancel() runs before onCreate both are
		// null and only super.cancel() is called.
		if (edUserName != null) {
			imm.hideSoftInputFromWindow(edUserName.getWindowToken(), 0);
		}
		super.cancel();
	}

	private void closeKeykeyboard() {
		View view = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Besides hiding the keyboard for the focused view, a window whose soft input state is
		// visible is switched to hidden so it stops asking for the keyboard.
		if (params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
			params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		}
	}
}
