/*
 * A dialog for editing the browser setting, a string kept in the default SharedPreferences under
 * PREF_SETTING_BROWSER. onCreate casts the owning PreferenceFragment to
 * SettingBrowserDialogCallBack, loads the preferences and wires the two buttons in Init. Save
 * commits the typed text and then notifies the fragment, while Cancel discards it. Both buttons
 * turn off the field's input and hide the keyboard before closing.
 */
package com.telverel.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

public class SettingBrowserDialog extends AlertDialog {
    private Context mContext;
    private PreferenceFragment mPreferenceFragment;
    private TextView btnCancel, btnSave;
    private EditText edBrowser;
    private SharedPreferences mSettings = null;
    private Editor mEditor = null;
    SettingBrowserDialogCallBack mSettingBrowserDialogCallBack;
    private InputMethodManager imm;

    protected SettingBrowserDialog(Context context, PreferenceFragment pf) {
        super(context);
        mContext = context;
        mPreferenceFragment = pf;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vitali_setting_browser_dialog);
        // The fragment passed to the constructor must implement SettingBrowserDialogCallBack, or
        // this cast throws ClassCastException when the dialog is created.
        mSettingBrowserDialogCallBack = (SettingBrowserDialogCallBack) mPreferenceFragment;

        mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
        mEditor = mSettings.edit();

        Init();
    }

    private void Init() {

        edBrowser = (EditText) findViewById(R.id.ed_browser);
        edBrowser.setText(mSettings.getString(mContext.getString(R.string.PREF_SETTING_BROWSER), "www.google.com"));
        edBrowser.setSelection(edBrowser.length());
        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        btnSave = (TextView) findViewById(R.id.btn_save);
        imm =  (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current visibility; it does not force the keyboard
        // to be shown or hidden.
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edBrowser.setInputType(InputType.TYPE_NULL);
                closeKeykeyboard();
                SettingBrowserDialog.this.cancel();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mEditor.putString(mContext.getString(R.string.PREF_SETTING_BROWSER), edBrowser.getText().toString());
                // commit writes synchronously, so the callback on the next line already reads the
                // new value.
                mEditor.commit();
                mSettingBrowserDialogCallBack.SettingBrowserDialogCallBackFun();

                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                // TYPE_NULL turns off text input on the field, so it stops asking for the keyboard
                // while the dialog closes.
                edBrowser.setInputType(InputType.TYPE_NULL);
                closeKeykeyboard();
                SettingBrowserDialog.this.cancel();
            }
        });

    }

    private void closeKeykeyboard() {
        // Hides the keyboard using the focused view's window token. If the window's soft input
        // mode equals 4, its state is then set to hidden, both on the window and on the attributes
        // object fetched here.
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        if ((lp.softInputMode) == 4) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            lp.softInputMode = android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        }
    }

    /**
     * Implemented by the fragment that opens the dialog, and called once after each save.
     */
    public interface SettingBrowserDialogCallBack {
        void SettingBrowserDialogCallBackFun();
    }
}
