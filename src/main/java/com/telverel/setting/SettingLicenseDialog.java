package com.telverel.setting;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.util.LicenseTypeTool;
import com.telverel.util.RegistrationManagerV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Licence dialog, shown with tag "24" from a long press on About. It tells whether this copy is
 * licensed. An unlicensed copy registers a serial number, typed or read from a QR code, with the
 * key server through RegistrationManagerV2, and only the server's success saves the licence. A
 * licensed copy can unregister its serial, which drops the licence. Buy opens the store's purchase
 * screen. The scanner (49374) and purchase (10001) results are started from the activity, so they
 * reach MainActivity.onActivityResult, which forwards them to this fragment.
 */
public class SettingLicenseDialog extends DialogFragment {
	public static final int REQUEST_PURCHASE = 10001;
	/** 0xC0DE, the request code of the QR scanner's intent. */
	public static final int REQUEST_SCAN_QR = 49374;
	private static final String ACTION_SCAN_QR = "com.google.zxing.client.android.SCAN";
	private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final String LICENSE_ITEM_ID = "presenter_license";
	/** Store answer for a completed purchase. */
	private static final int RESPONSE_OK = 0;

	public interface SettingLicenseListener {
		void LicenseCallBack(boolean isLicense);
	}

	private SettingLicenseListener mLicenseListener = null;
	private TextView mStateText;
	private TextView mMessageText;
	private EditText mKeyEdit;
	private TextView mBtnScan;
	private TextView mBtnBuy;
	private TextView mBtnRegister;
	private TextView mBtnUnregister;

	public void setLicenseListener(SettingLicenseListener listener) {
		mLicenseListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.vitali_setting_license_dialog, container, false);
		mStateText = (TextView) v.findViewById(R.id.tv_license_state);
		mMessageText = (TextView) v.findViewById(R.id.tv_license_message);
		mKeyEdit = (EditText) v.findViewById(R.id.ed_license_key);
		mBtnScan = (TextView) v.findViewById(R.id.btn_license_scan);
		mBtnBuy = (TextView) v.findViewById(R.id.btn_license_buy);
		mBtnRegister = (TextView) v.findViewById(R.id.btn_license_register);
		mBtnUnregister = (TextView) v.findViewById(R.id.btn_license_unregister);

		v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		mBtnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				askServer(mKeyEdit.getText().toString().trim(), true);
			}
		});
		mBtnUnregister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				askServer(LicenseTypeTool.getSN(getActivity()), false);
			}
		});
		mBtnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ACTION_SCAN_QR);
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				startForResult(intent, REQUEST_SCAN_QR, R.string.STR_IDX_LICENSE_NO_SCANNER);
			}
		});
		mBtnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ACTION_PURCHASE);
				intent.putExtra("ITEM_ID", LICENSE_ITEM_ID);
				startForResult(intent, REQUEST_PURCHASE, R.string.STR_IDX_LICENSE_NOT_PURCHASED);
			}
		});
		showState();
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(MOPGlobal.szLogTag, "SettingLicenseDialog::onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		if (requestCode == REQUEST_SCAN_QR) {
			String scanned = data != null ? data.getStringExtra("SCAN_RESULT") : null;
			if (resultCode == Activity.RESULT_OK && scanned != null) {
				mKeyEdit.setText(scanned.trim());
			}
		} else if (requestCode == REQUEST_PURCHASE) {
			// A paid purchase carries its data as JSON; its token is registered with the key
			// server like a serial number, so the server still decides.
			int response = data != null ? data.getIntExtra("RESPONSE_CODE", -1) : -1;
			String purchase = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
			String token = null;
			if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK && purchase != null) {
				try {
					token = new JSONObject(purchase).optString("purchaseToken", null);
				} catch (JSONException e) {
					Log.w(MOPGlobal.szLogTag, "SettingLicenseDialog::onActivityResult purchase data " + e);
				}
			}
			if (token == null) {
				mMessageText.setText(R.string.STR_IDX_LICENSE_NOT_PURCHASED);
			} else {
				mKeyEdit.setText(token);
				askServer(token, true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startForResult(Intent intent, int requestCode, int messageIfNone) {
		mMessageText.setText("");
		try {
			getActivity().startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.w(MOPGlobal.szLogTag, "SettingLicenseDialog::startForResult " + e);
			mMessageText.setText(messageIfNone);
		}
	}

	private boolean isLicensed() {
		return LicenseTypeTool.verifyLicenseType(getActivity(), MOPGlobal.LICENSED);
	}

	private void showState() {
		boolean licensed = isLicensed();
		mStateText.setText(licensed ? R.string.STR_IDX_LICENSED_VERSION : R.string.STR_IDX_NONLICENSED_VERSION);
		if (licensed) {
			mKeyEdit.setText(LicenseTypeTool.getSN(getActivity()));
		}
		mKeyEdit.setEnabled(!licensed);
		mBtnScan.setVisibility(licensed ? View.GONE : View.VISIBLE);
		mBtnBuy.setVisibility(licensed ? View.GONE : View.VISIBLE);
		mBtnRegister.setVisibility(licensed ? View.GONE : View.VISIBLE);
		mBtnUnregister.setVisibility(licensed ? View.VISIBLE : View.GONE);
	}

	private void setButtonsEnabled(boolean enabled) {
		mBtnScan.setEnabled(enabled);
		mBtnBuy.setEnabled(enabled);
		mBtnRegister.setEnabled(enabled);
		mBtnUnregister.setEnabled(enabled);
	}

	/**
	 * Registers (or unregisters) serial with the key server on a worker thread. Only a success
	 * saves (or removes) the licence record. While the dialog is still shown, the server's message
	 * is shown and the listener hears the resulting state.
	 */
	private void askServer(final String serial, final boolean register) {
		final Activity activity = getActivity();
		final Context context = activity.getApplicationContext();
		mMessageText.setText("");
		setButtonsEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				RegistrationManagerV2 manager = RegistrationManagerV2.getInstance(context);
				int result = register ? manager.register(serial, false) : manager.unregister(serial);
				final RegistrationManagerV2.Error error = manager.getLastError();
				Log.i(MOPGlobal.szLogTag, "SettingLicenseDialog::askServer register=" + register + " result=" + result
						+ " " + manager.getErrorString(error));
				if (result == RegistrationManagerV2.REGISTER_SUCCESS) {
					if (register) {
						LicenseTypeTool.saveResult(context, "SN", serial, "LicenseType", MOPGlobal.LICENSED);
					} else {
						LicenseTypeTool.removeLicenseRecord(context);
					}
				}
				final boolean licensed = LicenseTypeTool.verifyLicenseType(context, MOPGlobal.LICENSED);
				MOPGlobal.m_LicensedType = licensed ? MOPGlobal.LICENSED : MOPGlobal.NOT_LICENSED;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							if (mLicenseListener != null) {
								mLicenseListener.LicenseCallBack(licensed);
							}
							setButtonsEnabled(true);
							showState();
							mMessageText.setText(error.getMessage());
						}
					}
				});
			}
		}).start();
	}
}
