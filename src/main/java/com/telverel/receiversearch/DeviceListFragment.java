/*
 * Shows a dialog that lists receivers found on the network and lets the user pick one, type a
 * hostname or IP, or enter a login code, and it tracks whether a receiver is connected.
 * onCreateDialog builds the views through initLayout. onResume sets up the ReceiverSearchUtil, the
 * list adapter and the no-receiver alert, then starts a delayed search when no devices are known.
 * Clicks, swipe refresh and the manual field start searches or logins through the search util, and
 * the login and connection callbacks post codes to mHandler, which makes the view changes. Wrong
 * login codes are counted per receiver IP in a map that lasts for the fragment's lifetime, and a
 * rotate broadcast rebuilds the layout while keeping the entered text and which panels are
 * visible.
 */
package com.telverel.receiversearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.bluetooth.BLECentral2;
import com.telverel.bluetooth.BLEScanService;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class DeviceListFragment extends DialogFragment implements AdapterView.OnItemClickListener, WPSListener,
                                                                  View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, BLEScanService.BLEServiceListener{

    /**
     * Number of rejected login codes allowed for one receiver IP; once a count reaches it,
     * onLoginDone shows the exceeded message instead of retrying.
     */
    private static final int LOGIN_CODE_MAX_FAIL_COUNT = 5;
    
    /**
     * Message codes for mHandler; worker threads and callbacks only post these, and handleMessage
     * makes the matching view change.
     */
    private static final int WHAT_REFRESHING = 0;
    private static final int WHAT_REFRESHING_COMPLETE = 1;
    private static final int WHAT_SHOW_PROGRESS_DIALOG = 2;
    private static final int WHAT_HIDE_PROGRESS_DIALOG = 3;
    private static final int WHAT_AUTO_CLOSE = 4;
    private static final int WHAT_SHOW_DISCONNECT = 5;
    private static final int WHAT_HIDE_DISCONNECT = 6;
    private static final int WHAT_SHOW_PASSCODE = 7;
    private static final int WHAT_HIDE_PASSCODE = 8;
    
    private WPSClientAdapter mWpsClientAdapter = null;
    private PresenterManager mPresenterManager = null;
    private ReceiverSearchUtil mReceiverSearchUtil = null;
    private DeviceListListener mDeviceListListener = null;
    private BLEScanService mBLEScanService = null;
    private SharedPreferences mSettings = null;
    /**
     * Read from the "isAutoClose" argument; when true, a successful login posts WHAT_AUTO_CLOSE so
     * the dialog dismisses itself.
     */
    private boolean isAutoClose = false;
    private InputMethodManager imm = null;
    private AlertDialog.Builder mNoReceiverAlert = null;
    /**
     * IP of the receiver being logged into, set by list clicks, manual input, the login listener
     * and onLoginDone; it is also the key into mLoginCodeFailCountRecord.
     */
    private String mReceiverIp = "";
    /**
     * Shown as the target in the alphanumeric login dialog; when it is empty, mReceiverIp is shown
     * instead.
     */
    private String mReceiverHostname = "";
    /**
     * Root of the inflated layout; initLayout replaces it and every view field on each rotation
     * rebuild, so views must be read again after initLayout.
     */
    private View mContentvView = null;
    private RotateReceiver mRotateReceiver = new RotateReceiver();
    private final String INTENT_ROTATE = "com.telverel.mirrorop.intent.ROTATE";
    private ProgressDialog pd = null;
    /**
     * Rejected-code count per receiver IP; values run from 1 up to LOGIN_CODE_MAX_FAIL_COUNT, and
     * the next failure after the maximum starts again at 1.
     */
    private HashMap<String, Integer> mLoginCodeFailCountRecord = new HashMap<String, Integer>();
    AlertDialog mAlphaNumericLoginDialog;
    private ConnectivityManager mConnectivityManager;
    /**
     * Non-null while a Wi-Fi network request is registered; releaseWiFiNetworkRequest unregisters
     * it and clears it.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private BluetoothAdapter mBLEAdapter = null;

    @Override
	public void onClick(View v) {
		// Captured once before the switch, so a digit key appends to the text present at the
		// moment of the click.
		String code = mLoginCode.getText().toString();
		switch (v.getId()) {
		case R.id.disconnectLayout:
			LogoutDevice();
			break;
		case R.id.closeLayout:
			dismissAllowingStateLoss();
			break;
		case R.id.manual_clear_btn:
				hideKeyboard();
				mManualInput.setText("");
				mManualLayout.requestFocus();
				mManualClear.setVisibility(View.GONE);
			break;
		case R.id.cancelLayout:
			DisconnectDevice();
			mHandler.sendEmptyMessage(WHAT_HIDE_PASSCODE);
			break;
		case R.id.btn_passcode1:
			// Digits are appended only while fewer than four characters are present, e.g. "123"
			// plus 4 gives "1234" and a fifth press does nothing.
			if (code.length() < 4)
				mLoginCode.setText(code + "1");
			break;
		case R.id.btn_passcode2:
			if (code.length() < 4)
				mLoginCode.setText(code + "2");
			break;
		case R.id.btn_passcode3:
			if (code.length() < 4)
				mLoginCode.setText(code + "3");
			break;
		case R.id.btn_passcode4:
			if (code.length() < 4)
				mLoginCode.setText(code + "4");
			break;
		case R.id.btn_passcode5:
			if (code.length() < 4)
				mLoginCode.setText(code + "5");
			break;
		case R.id.btn_passcode6:
			if (code.length() < 4)
				mLoginCode.setText(code + "6");
			break;
		case R.id.btn_passcode7:
			if (code.length() < 4)
				mLoginCode.setText(code + "7");
			break;
		case R.id.btn_passcode8:
			if (code.length() < 4)
				mLoginCode.setText(code + "8");
			break;
		case R.id.btn_passcode9:
			if (code.length() < 4)
				mLoginCode.setText(code + "9");
			break;
		case R.id.btn_passcode0:
			if (code.length() < 4)
				mLoginCode.setText(code + "0");
			break;
		case R.id.btn_passcode_del:
			// Removes the last character; on an empty code the key does nothing.
			if (code.length() > 0)
				mLoginCode.setText(code.substring(0, code.length() - 1));
			break;
		case R.id.btn_passcode_enter:
			Log.i("AWSENDER", "DeviceListFragment:: Passcode Enter ip = "+mReceiverIp);
			// Codes from the alphanumeric dialog also arrive here, so a length other than four
			// only raises a toast, and the login below still runs with the text as entered.
			if (code.length() != 4)
				Toast.makeText(getActivity(), "LoginCode Error", Toast.LENGTH_SHORT).show();

			// A false flag marks the attempt as user-entered, which lets onLoginDone show the
			// reject message if the code is refused.
			mReceiverSearchUtil.isAutoConnected = false;
			mReceiverSearchUtil.loginByInputIp(mReceiverIp, mLoginCode.getText().toString(), getActivity());
			break;
		}
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("AWSENDER", "DeviceListFragment:: onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        if(getArguments() != null )
            isAutoClose = getArguments().getBoolean("isAutoClose", false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        hideKeyboard();
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i("AWSENDER", "DeviceListFragment:: onCreateDialog");
		// Both singletons are fetched before initLayout, which reads the client adapter's status
		// to decide whether the disconnect row is visible.
		mWpsClientAdapter = WPSClientAdapter.getInstance(getActivity());
		mPresenterManager = PresenterManager.getInstance(getActivity());
		initLayout();
		// The dialog takes 80% of the display height and 90% of its width, e.g. a 1000 by 2000
		// display gives 800 high and 1800 wide.
		mDeviceListLayout.getLayoutParams().height = (int) (mPresenterManager.getDisplayHeight()  * 0.8f);
		mDeviceListLayout.getLayoutParams().width = (int) (mPresenterManager.getDisplayWidth()  * 0.9f);

		Dialog dialog = new Dialog(getActivity());
		// No title and a transparent window background, so only the inflated layout is drawn.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(mContentvView);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		return dialog;
	}

	/**
	 * Inflates the layout and wires every view; RotateReceiver calls it again, so each view field
	 * and listener is replaced with fresh ones.
	 */
	private void initLayout(){
	    mContentvView = getActivity().getLayoutInflater().inflate(R.layout.vitali_device_list_view, null);
        mDeviceListLayout = (FrameLayout) mContentvView.findViewById(R.id.device_list_layout);

		mListLayout = (RelativeLayout) mContentvView.findViewById(R.id.device_list);
		mListLayout.setVisibility(View.VISIBLE);
		mSwipeLayout = (SwipeRefreshLayout) mContentvView.findViewById(R.id.swipe_refresh_layout);
	    mSwipeLayout.setOnRefreshListener(this);
		mListView = (ListView) mContentvView.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mManualLayout = (FrameLayout) mContentvView.findViewById(R.id.manualLayout);
		mManualInput = (EditText) mContentvView.findViewById(R.id.manual_input);
		mManualInput.addTextChangedListener(mManualInputListener);
		mManualInput.setOnEditorActionListener(mEditTextInputListener);

		// When the manual field loses focus, its text is cleared and the clear button hidden;
		// other code moves focus to mManualLayout to trigger this.
		mManualInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					Log.d("AWSENDER", "onFocusChange Event clear");
					hideKeyboard();
					mManualInput.setText("");
					mManualClear.setVisibility(View.GONE);
				}
			}
		});
		mManualClear = (ImageView) mContentvView.findViewById(R.id.manual_clear_btn);
		mManualClear.setOnClickListener(this);
		mManualClear.setVisibility(View.GONE);
		mDisconnectLayout = (LinearLayout) mContentvView.findViewById(R.id.disconnectLayout);
		mDisconnectLayout.setOnClickListener(this);
		mCloseLayout = (LinearLayout) mContentvView.findViewById(R.id.closeLayout);
		mCloseLayout.setOnClickListener(this);
		mPassCodeLayout = (RelativeLayout) mContentvView.findViewById(R.id.passcode_layout);
		mLoginCode = (EditText) mContentvView.findViewById(R.id.login_code);
		mCancelLayout = (LinearLayout) mContentvView.findViewById(R.id.cancelLayout);
		mCancelLayout.setOnClickListener(this);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode0))).setImageResource(R.drawable.vitali_btn_passcode0_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode1))).setImageResource(R.drawable.vitali_btn_passcode1_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode2))).setImageResource(R.drawable.vitali_btn_passcode2_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode3))).setImageResource(R.drawable.vitali_btn_passcode3_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode4))).setImageResource(R.drawable.vitali_btn_passcode4_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode5))).setImageResource(R.drawable.vitali_btn_passcode5_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode6))).setImageResource(R.drawable.vitali_btn_passcode6_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode7))).setImageResource(R.drawable.vitali_btn_passcode7_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode8))).setImageResource(R.drawable.vitali_btn_passcode8_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode9))).setImageResource(R.drawable.vitali_btn_passcode9_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode_del))).setImageResource(R.drawable.vitali_btn_passcode_delete_sel);
	    ((ImageView) (mContentvView.findViewById(R.id.btn_passcode_enter))).setImageResource(R.drawable.vitali_btn_passcode_enter_sel);
	    mContentvView.findViewById(R.id.btn_passcode0).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode1).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode2).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode3).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode4).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode5).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode6).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode7).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode8).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode9).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode_del).setOnClickListener(this);
	    mContentvView.findViewById(R.id.btn_passcode_enter).setOnClickListener(this);

	    // The disconnect row is visible only while the client adapter reports a status other than
	    // disconnected.
	    if(mWpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
			mDisconnectLayout.setVisibility(View.GONE);
		else
			mDisconnectLayout.setVisibility(View.VISIBLE);

	    // Stored for bindToWiFiNetwork and releaseWiFiNetworkRequest, which register and
	    // unregister the Wi-Fi request on it.
	    mConnectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		hideKeyboard();
		// Paired with the unregister in onDestroyView; each resume registers the receiver again.
		mRotateReceiver.registerReceiver();
	    Log.d("AWSENDER", "DeviceListFragment::onResume");
	     
		// With no connection, a stored BLE device and Bluetooth on, the activity is asked to show
		// the detected receiver; otherwise a BLE scan service is created only when the
		// present-sense preference is on.
		if(mWpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED && MOPGlobal.mBleDevice != null && BLECentral2.isEnableBluetooth()){
			((MainActivity) getActivity()).showReceiverDetected(MOPGlobal.mBleDevice);
		} else {
			mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if(mSettings.getBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false)){
				mBLEScanService = new BLEScanService();
				mBLEScanService.setBLEScanListener(this);
				mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		}
		
		// The search util is created only on the first resume and then reused; creating it also
		// builds an adapter.
		if(mReceiverSearchUtil == null)
			initReceiverSearchUtil();

		// The adapter is rebuilt on every resume, releasing the old one, so the connected row
		// matches the client adapter's current state.
		initAdapter();
		initNoReceiverFoundDialog();
		
		// With Wi-Fi off, the alert offering Wi-Fi settings appears and no search starts;
		// otherwise a search starts after 500 ms, but only when no devices are known yet.
		if(mNoReceiverAlert != null && isAdded() && !isWifiEnabled())
			mNoReceiverAlert.show();
		else if(mReceiverSearchUtil.getDevicesCount() == 0){
			searchReceiver(500L);
		}
	}


	@Override
	public void dismissAllowingStateLoss() {
        // Notifying the listener here means every close path, the close row and auto-close alike,
        // reports the connection state before the dialog goes.
        if(mDeviceListListener != null){
        	mDeviceListListener.updateConnectDevice();
        }
        super.dismissAllowingStateLoss();
	}


	@Override
    public void onDestroyView() {
		Log.i("AWSENDER", "DeviceListFragment:: onDestroyView");
		mRotateReceiver.unregisterReceiver();
		// Pending search messages are removed so they do not run after the view is gone.
		mReceiverSearchUtil.removeSearchHandlerAllMessages();
		// DisconnectDevice checks IsConnected itself and only hides the progress dialog when there
		// is nothing to log out.
		if(mWpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED){		
			DisconnectDevice();			    
		}
		
		// Unregisters any Wi-Fi request left from a login so its callback does not outlive the
		// view.
		releaseWiFiNetworkRequest();
		// Drops a pending show message first, so a progress dialog cannot appear after pd is
		// dismissed.
		mHandler.removeMessages(WHAT_SHOW_PROGRESS_DIALOG);
		if(pd != null) {
			pd.dismiss();		        			    
		}
       
        super.onDestroyView();
    }
	
	/**
	 * The host's listener receives updateConnectDevice on dismiss, login success, logout,
	 * connection close and search-util updates.
	 */
	public void setDeviceListListener(DeviceListListener l){
		this.mDeviceListListener = l;
	}
	
	@Override
	public void onBLEScanFinished(){
		// Same test as in onResume, plus isAdded and a visible list, so the detected-receiver
		// prompt never covers the passcode pad or runs after detach.
		if(mWpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED && MOPGlobal.mBleDevice != null && BLECentral2.isEnableBluetooth() && isAdded() && mListLayout.getVisibility() == View.VISIBLE){
			((MainActivity) getActivity()).showReceiverDetected(MOPGlobal.mBleDevice);
		}
	}
	
	private void initReceiverSearchUtil(){
		Log.d("AWSENDER", "DeviceListFragment::initReceiverSearchUtil()");
        // The util is built from the activity, the client adapter and the global receiver DB.
        mReceiverSearchUtil = ReceiverSearchUtil.getInstance(getActivity(), mWpsClientAdapter, MOPGlobal.m_ReceiverDB);
        // initAdapter reads the util's device items, so it can only run after the util is
        // assigned.
        initAdapter();

    	mReceiverSearchUtil.setOnDismissListener(new ReceiverSearchUtil.OnDismissListener() {
    		
    		@Override
    		public void onDismiss() {
    			hideKeyboard();
    		}
    	});

    	mReceiverSearchUtil.setOnLoginListener(new ReceiverSearchUtil.OnLoginListener() {
    		
    		// Starts an automatic login with an empty code; if that is rejected, onLoginDone skips
    		// the reject message and shows the passcode entry.
    		@Override
    		public void onLogin(String targetIp, String loginCode) {
    			Log.i("AWSENDER", "DeviceListFragment:: mReceiverSearchUtil.onLogin ip = "+targetIp);
    			mReceiverIp = targetIp;
    			mReceiverHostname = "";
    			mReceiverSearchUtil.isAutoConnected = true;
    			mReceiverSearchUtil.loginByInputIp(targetIp, "", getActivity());
    		}

    		// Posted to mHandler, whose WHAT_SHOW_PASSCODE case chooses between the numeric pad
    		// and the alphanumeric dialog.
    		@Override
    		public void showPassCode() {
    			mHandler.sendEmptyMessage(WHAT_SHOW_PASSCODE);
    		}
    	});
    	
    	mReceiverSearchUtil.setOnSearchDoneListener(new ReceiverSearchUtil.OnSearchDoneListener() {
    		
    		@Override
    		public void onSearchDone(ArrayList<ReceiverHolder> results) {
	    		Log.d("AWSENDER", "DeviceListFragment::onSearchDone() "+ results.toString());

	    		// Either an empty item list or a zero device count counts as nothing found; the
	    		// no-receiver alert shows and the list view loses its adapter.
	    		if(mReceiverSearchUtil.getDeviceItems().size() == 0 || mReceiverSearchUtil.getDevicesCount() == 0){
	    			if(mNoReceiverAlert != null && isAdded())
	    				mNoReceiverAlert.show();

	    			mListView.setAdapter(null);
	    		}

	    		if(mAdapter != null)
	    			mAdapter.notifyDataSetChanged();

	    		Log.d("AWSENDER", "DeviceListFragment::searchReceiver complete()");
	    		// Posted last so the swipe spinner stops only after the list has been updated.
	    		mHandler.sendEmptyMessage(WHAT_REFRESHING_COMPLETE);
    		}
    		
			@Override
			public void onSearch(BaseStationProperty base) {
				Log.i("AWSENDER", "onSearch: \r\n" + base);
				// Each base station reported during the search is handed back to the util to
				// store.
				mReceiverSearchUtil.addDevice(base);
			}
			
			@Override
			public void onAddReceiverDone(final ArrayList<ReceiverHolder> results) {
				if(mAdapter != null){
					// The adapter gets the results and is attached again, since onSearchDone may
					// have set the list view's adapter to null.
					mAdapter.setList(results);
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void updateConnectDevice() {
				if(mDeviceListListener != null){
					mDeviceListListener.updateConnectDevice();
				}
			}
    	});
	}

	private void initAdapter(){
		Log.d("AWSENDER","DeviceListFragment::initAdapter()");
		// The previous adapter is released before a new one replaces it.
		if(mAdapter != null){
			mAdapter.release();
		}

    	mAdapter = null;
    	
    	mAdapter = new DeviceListAdapter(getActivity(), mReceiverSearchUtil.getDeviceItems(), MOPGlobal.m_ReceiverDB, false);

		// While connected, the connected IP is marked, and if no row matches that IP, SSID and
		// hostname, the util adds a row for the connected device.
		if(mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED){
			mAdapter.setConnectIP(mWpsClientAdapter.deviceIP);
			if (!mAdapter.isExist(mWpsClientAdapter.deviceIP, mWpsClientAdapter.deviceSSID, mWpsClientAdapter.deviceHostname)){
	         	mReceiverSearchUtil.addConnectToDeviceItems();
			}

    		mAdapter.notifyDataSetChanged();
		}

    	mListView.setAdapter(mAdapter);
    	// Selecting a favourite only redraws the list from the same data.
    	mAdapter.setOnFavoriteSelectedListener(new DeviceListAdapter.OnFavoriteSelectedListener() {
    		
    		@Override
    		public void onFavoriteSelected() {
    			mAdapter.notifyDataSetChanged();
    		}
    	});
	}

	/**
	 * A new builder is made on each resume, and each show() on it opens a new alert dialog.
	 */
	private void initNoReceiverFoundDialog(){
		mNoReceiverAlert = new AlertDialog.Builder(getActivity());
		mNoReceiverAlert.setTitle(getResources().getString(R.string.STR_IDX_NO_RCV_FOUND));
	    mNoReceiverAlert.setMessage(getResources().getString(R.string.STR_IDX_SHOULD_CONNECT_NET));
	    mNoReceiverAlert.setPositiveButton(getResources().getString(R.string.STR_IDX_YES),
        new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opening Wi-Fi settings may fail if no activity handles the intent, so the
				// exception is only printed.
				try {
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        });
	    
		// The No button has no action; the alert simply closes.
		mNoReceiverAlert.setNegativeButton(getResources().getString(R.string.STR_IDX_NO),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The manual field is cleared and loses focus before the click is handled, so typed text
		// does not remain.
		hideKeyboard();
		mManualInput.setText("");
		mManualLayout.requestFocus();  
		// Clicks are handled only while the list is clickable; mHandler sets it clickable when a
		// refresh starts and ends.
		if(mListView.isClickable() == true) {
			// position indexes the adapter's current list, which setList may have replaced with
			// search results or sorted items.
			ReceiverHolder holder = (ReceiverHolder) mAdapter.getList().get(position);
			// A click on the receiver that is already connected only shows a warning and starts no
			// login.
			if(mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED && mWpsClientAdapter.deviceIP.equals(holder.getIP())){
				new AlertDialog.Builder(getActivity())
                    	.setMessage(getString(R.string.STR_IDX_ALREADY_CONNECTED))
                    	.setTitle(getString(R.string.STR_IDX_WARNING))
                   		.setPositiveButton(getString(R.string.STR_IDX_OK), null)
                    	.show();
			} else {
				if(holder.isExits()){
					Log.i("AWSENDER", "DeviceListFragment:: onItemClick ip = "+holder.getIP());
					
					// With Wi-Fi off, the alert offering Wi-Fi settings appears and no login is
					// attempted.
					if(mNoReceiverAlert != null && isAdded() && !isWifiEnabled()){
						mNoReceiverAlert.show();
						return;
					}
					
					// Logs the Wi-Fi and mobile state and binds the process to Wi-Fi before the
					// login starts.
					isNetworkOnline();
					mReceiverIp = holder.getIP();
					mReceiverHostname = holder.getHostname();
					// The row ID is this holder's index in the search util's list, which may
					// differ from the clicked position; indexOf gives -1 if the holder is not in
					// that list.
					// The lock keeps the device thread from reordering the list between the two calls.
					synchronized (mReceiverSearchUtil) {
						int mRowID = mReceiverSearchUtil.getDeviceItems().indexOf(holder);
						mReceiverSearchUtil.isAutoConnected = true;
						mReceiverSearchUtil.goLogin(mRowID, getActivity());
					}
				}
			}
		}
	}
	
	/**
	 * getNetworkInfo can return null for a transport the device lacks, so each result is checked
	 * before logging.
	 */
	private void isNetworkOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo WiFiNet = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo MobilNet = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (WiFiNet != null) {
            Log.i("AWSENDER", "DeviceListFragment:: isNetworkOnline wifi:" + WiFiNet.isConnected());
        }
        if (MobilNet != null) {
            Log.i("AWSENDER", "DeviceListFragment:: isNetworkOnline mobile:" + MobilNet.isConnected());
        }
        bindToWiFiNetwork();
    }
	
	// Routes this process's traffic over Wi-Fi, even if that network has no internet access
	private void bindToWiFiNetwork(){
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Asks for Wi-Fi only, without requiring internet capability, so a local network
				// that has only the receiver still qualifies.
				NetworkRequest.Builder builder =new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
				builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

				NetworkRequest mRequest = builder.build();
				// Any earlier request is released first, so at most one callback is registered.
				releaseWiFiNetworkRequest();
				mNetworkCallback = new ConnectivityManager.NetworkCallback() {
					@Override
					public void onAvailable(Network network) {
						// setProcessDefaultNetwork sends new sockets of the process over this
						// network; the callback then unregisters itself, which is why
						// releaseWiFiNetworkRequest catches IllegalArgumentException for a
						// callback that is already gone.
						ConnectivityManager.setProcessDefaultNetwork(network);
						Log.i("AWSENDER", "DeviceListFragment:: bindToNetwork: " + network.toString());
						mConnectivityManager.unregisterNetworkCallback(this);
					}
				};
				// On versions before Lollipop nothing is requested and traffic uses the default
				// network.
				mConnectivityManager.requestNetwork(mRequest, mNetworkCallback);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseWiFiNetworkRequest(){
		if (mNetworkCallback != null) {
			try {
				mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mNetworkCallback = null;
		}
	}
	
	private void DisconnectDevice(){
	    Log.d("AWSENDER", "DeviceListFragment DisconnectDevice");
	    // The progress dialog is shown before the worker starts; when a logout happens, the hide
	    // is posted from onLogOutDone instead.
	    mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
		// Logout runs on the worker thread, and only when IsConnected reports a connection;
		// otherwise the dialog is hidden at once.
		if(mWpsClientAdapter.IsConnected())
		    mWpsClientAdapter.Logout();
		else
		    mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
            }
        });
        t.start();
	}

	private void LogoutDevice(){
		Log.d("AWSENDER", "DeviceListFragment LogoutDevice");
		mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Unlike DisconnectDevice, this tests the status value rather than IsConnected
				// before logging out.
				if(mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED)
					mWpsClientAdapter.Logout();
				else
					mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
			}
		});
		t.start();
	}

	private void hideKeyboard(){
		Log.d("AWSENDER", "DeviceListFragment hideKeyboard");
		// imm is set in onActivityCreated and mManualInput in initLayout, so either may still be
		// null when this runs.
		if(imm != null && mManualInput != null){
			imm.hideSoftInputFromWindow(mManualInput.getWindowToken(), 0);
		}
	}

	TextWatcher mManualInputListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear button is visible exactly while the manual field holds text.
			if(s.length() == 0)
				mManualClear.setVisibility(View.GONE);
			else
				mManualClear.setVisibility(View.VISIBLE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	TextView.OnEditorActionListener mEditTextInputListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// 3 is the IME search action
			if (actionId == 3) {
				hideKeyboard();
				if(v.getId() == R.id.manual_input){
					String ip = mManualInput.getText().toString();
					// Only non-empty text acts; it becomes the target IP, and
					// inputTextSearchListItem then tries a hostname match before falling back to
					// an IP login.
					if(ip != null && !ip.isEmpty() && ip.length() > 0) {
						Log.i("AWSENDER", "DeviceListFragment:: ManualInput.onEditAction ip = " + ip);
						mReceiverIp = ip;
						mReceiverHostname = "";
						mReceiverSearchUtil.isAutoConnected = true;
						inputTextSearchListItem(mManualInput.getText().toString());
					}
				}
				// Moving focus to the container fires the field's focus listener, which clears the
				// text and hides the clear button.
				mManualLayout.requestFocus();
				// Returning true consumes the search action; any other action returns false and is
				// left to the default handling.
				return true;
			}
			return false;
		}
	};

	private boolean isWifiEnabled(){
		// The Wi-Fi service is taken from the application context rather than the activity.
		WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
    @Override
    public void onRefresh() {
		Log.d("AWSENDER", "DeviceListFragment onListRefresh");

		// A refresh makes the manual input row visible again and starts a search after 500 ms.
		mManualLayout.setVisibility(View.VISIBLE); 

		searchReceiver(500L);

		if(mWpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED && MOPGlobal.mBleDevice != null && BLECentral2.isEnableBluetooth()){
			((MainActivity) getActivity()).showReceiverDetected(MOPGlobal.mBleDevice);
		}
    }

	@Override
	public void onLoginDone(String ip, WPSManager.STATUS status, final int error) {
		// Connected only when the status is not disconnected and error is zero or more, e.g. a
		// connected status with error -1 is still a failure.
		boolean isConnected = false;
		if(status != WPSManager.STATUS.STATUS_DISCONNECTED && error >= 0) {
			isConnected = true;
		}
		Log.i("AWSENDER", "DeviceListFragment::onLoginDone isConnected = "+isConnected+" the count in backstack is "+(getFragmentManager().getBackStackEntryCount()));
		hideKeyboard();
		mReceiverIp = ip;
		if (isConnected)
		{
			Log.i("AWSENDER", "DeviceListFragment:: onLoginDone IP = " + ip + ", SSID = "+mReceiverSearchUtil.getDeviceSSID());
			// The search util's SSID is copied only when the client's SSID is empty and the util's
			// is not.
			if(mWpsClientAdapter.deviceSSID.isEmpty() && !mReceiverSearchUtil.getDeviceSSID().isEmpty()
					&& mWpsClientAdapter.deviceSSID != mReceiverSearchUtil.getDeviceSSID()){
				mWpsClientAdapter.deviceSSID = mReceiverSearchUtil.getDeviceSSID();
			}
			if(mDeviceListListener !=  null){
				mDeviceListListener.updateConnectDevice();		
			}

			// Hides the passcode entry, then shows the disconnect row with the list refreshed;
			// auto-close, when enabled, is posted last.
			mHandler.sendEmptyMessage(WHAT_HIDE_PASSCODE);
			mHandler.sendEmptyMessage(WHAT_SHOW_DISCONNECT);

			if(isAutoClose)
				mHandler.sendEmptyMessage(WHAT_AUTO_CLOSE);
		}
		else {
			// Error -1000 clears the auto flag and shows the STR_IDX_ERROR_HOSTUNKNOWN message.
			if (error == -1000) {
				mReceiverSearchUtil.isAutoConnected = false;
				MOPGlobal.MessageBox(getActivity(), getActivity().getString(R.string.STR_IDX_ERROR), getActivity().getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN), Toast.LENGTH_SHORT, true, null, false);
			}
			else if (error == -3000)
			{
				// Decided before the count changes: the reject message appears only for a
				// user-entered code with fewer than five failures recorded, e.g. a count of 3
				// shows it and a count of 5 does not.
				boolean whetherPopupRejectMsg = (!mReceiverSearchUtil.isAutoConnected && (!mLoginCodeFailCountRecord.containsKey(mReceiverIp) || (mLoginCodeFailCountRecord.containsKey(mReceiverIp) && mLoginCodeFailCountRecord.get(mReceiverIp) < LOGIN_CODE_MAX_FAIL_COUNT)));
				// Only attempts that carried a code are counted; a rejected automatic attempt with
				// an empty code leaves the count unchanged.
				if(!mLoginCode.getText().toString().isEmpty())
				{
					int count = 0;
					// Counts 1 to 4 go up by one and a count of 5 starts again at 1, e.g. 4
					// becomes 5 and shows the exceeded message, and the next failure sets 1 and
					// retries.
					if(mLoginCodeFailCountRecord.containsKey(mReceiverIp))
					{
						count = mLoginCodeFailCountRecord.get(mReceiverIp);
						if(count == LOGIN_CODE_MAX_FAIL_COUNT)
							mLoginCodeFailCountRecord.put(mReceiverIp, 1);
						else
							mLoginCodeFailCountRecord.put(mReceiverIp, count + 1);
					}
					else
						mLoginCodeFailCountRecord.put(mReceiverIp, 1);

					// Below the maximum, an automatic empty-code login is retried; at the maximum,
					// only the exceeded message is shown.
					if(mLoginCodeFailCountRecord.get(mReceiverIp) < LOGIN_CODE_MAX_FAIL_COUNT){
						mReceiverSearchUtil.isAutoConnected = true;
						mReceiverSearchUtil.loginByInputIp(mReceiverIp, "", getActivity());
					}else{
						MOPGlobal.MessageBox(getActivity(), getActivity().getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_LOGIN_CODE_FAIL_EXCEED), null);
					}
				}

				// The condition comes down to a recorded count at or above the maximum, which
				// hides the passcode entry; in every other case it is shown.
				if(mLoginCodeFailCountRecord.containsKey(mReceiverIp) && (!mLoginCodeFailCountRecord.containsKey(mReceiverIp) || mLoginCodeFailCountRecord.get(mReceiverIp) >= LOGIN_CODE_MAX_FAIL_COUNT)){
					mHandler.sendEmptyMessage(WHAT_HIDE_PASSCODE);
				} else {	
					mHandler.sendEmptyMessage(WHAT_SHOW_PASSCODE);
				}

				if(whetherPopupRejectMsg)
					MOPGlobal.MessageBox(getActivity(), getActivity().getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_ERROR_LOGINREJECT1)+mLoginCode.getText()+" "+getString(R.string.STR_IDX_ERROR_LOGINREJECT2), null);
			}
			else {
				mReceiverSearchUtil.isAutoConnected = false;
				// Any other error shows the exceeded message if this IP's count is exactly at the
				// maximum, and the generic login error otherwise.
				if (mLoginCodeFailCountRecord.containsKey(mReceiverIp) && mLoginCodeFailCountRecord.get(mReceiverIp) == LOGIN_CODE_MAX_FAIL_COUNT)
					MOPGlobal.MessageBox(getActivity(), getActivity().getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_LOGIN_CODE_FAIL_EXCEED), null);
				else
					MOPGlobal.MessageBox(getActivity(), getActivity().getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_LOGIN)+getString(R.string.STR_IDX_ERROR), null);
			}
		}
	}
	
	@Override
	public void onLogOutDone() {
		Log.i("AWSENDER", "DeviceListFragment:: onLogOutDone");
		if(mDeviceListListener != null){
			mDeviceListListener.updateConnectDevice();
		}

		// Clears the connected mark and disconnect row, then hides any progress dialog left from
		// DisconnectDevice or LogoutDevice.
		mHandler.sendEmptyMessage(WHAT_HIDE_DISCONNECT);

		mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
	}
	
	@Override
	public void onRequestFullFrame() {
		
	}
	
	@Override
	public void onResolutionChanged(int width, int height) {
		
	}
	@Override
	public void onConnectClose() {
		Log.i("AWSENDER", "DeviceListFragment:: onConnectClose");
		if(mDeviceListListener != null){
			mDeviceListListener.updateConnectDevice();
		}
		
		// A closed connection clears the connected mark and returns from the passcode entry to the
		// list.
		mHandler.sendEmptyMessage(WHAT_HIDE_DISCONNECT);
		mHandler.sendEmptyMessage(WHAT_HIDE_PASSCODE);
	}

	@Override
	public void onStartPlayImage(byte PlayImageStatus) {
		
	}

	@Override
	public void onStartPlayImageDone(boolean success, Exception e, int err) {
		
	}

	@Override
	public void onStopPlayImage() {
		
	}

	@Override
	public void onStopPlayImageDone(boolean success, Exception e) {
		
	}
	
	@Override
	public void onSendIBError() {
		
	}
	
	/**
	 * Built with the default constructor, so it runs on the looper of the thread that creates the
	 * fragment; worker threads only post codes here and never touch views.
	 */
	Handler mHandler = new Handler(){

		public void handleMessage(Message msg){
			Log.d("AWSENDER", "DeviceListFragment::Message Handler = "+msg.what);
			switch(msg.what){
			case WHAT_REFRESHING:
				// Shows the spinner; the list is made clickable both here and on completion, so
				// clicks are never blocked during a refresh.
				mSwipeLayout.setRefreshing(true);
				mListView.setClickable(true);
				break;
	        
			case WHAT_REFRESHING_COMPLETE:
				mSwipeLayout.setRefreshing(false);
				mListView.setClickable(true);
				break;
				
			case WHAT_SHOW_PROGRESS_DIALOG:
				// getActivity may be null after detach; any earlier dialog is dismissed so only
				// one progress dialog shows at a time.
				if(getActivity() != null) {
					if(pd != null)
						pd.dismiss();
					pd = ProgressDialog.show(getActivity(), getActivity().getString(R.string.STR_IDX_PLEASE_WAIT), getActivity().getString(R.string.STR_IDX_LOADING));
				}
				break;

			case WHAT_HIDE_PROGRESS_DIALOG:
				// The progress dialog is dismissed here; onDestroyView also dismisses it.
				if(pd != null)
					pd.dismiss();
				break;
			case WHAT_AUTO_CLOSE:
				dismissAllowingStateLoss();
				break;
			case WHAT_SHOW_DISCONNECT:
				Log.d("AWSENDER", "DeviceListFragment Handler Login ip = "+mReceiverIp+", ssid = "+mWpsClientAdapter.deviceSSID);
				if(mAdapter != null){
					// The list is replaced with the util's sorted items, the login IP is marked as
					// connected, and a row is added if none matches it.
					mAdapter.setList(mReceiverSearchUtil.sortDeviceItems());
					mAdapter.setConnectIP(mReceiverIp);
					if (!mAdapter.isExist(mReceiverIp, mWpsClientAdapter.deviceSSID, mWpsClientAdapter.deviceHostname)){
						mReceiverSearchUtil.addConnectToDeviceItems();
					}
					mAdapter.notifyDataSetChanged();
				}
				mDisconnectLayout.setVisibility(View.VISIBLE);
				break;
			case WHAT_HIDE_DISCONNECT:
				if(mAdapter != null){
					// An empty connect IP removes the connected mark from every row.
					mAdapter.setConnectIP("");
					mAdapter.notifyDataSetChanged();
				}
				mDisconnectLayout.setVisibility(View.GONE);
				break;
			case WHAT_SHOW_PASSCODE:
				// setLoginCodeType picks the numeric pad or the alphanumeric dialog, and the
				// previous code is cleared.
				setLoginCodeType();
				mLoginCode.setText("");					
				break;
			case WHAT_HIDE_PASSCODE:
				// Returns to the list view and clears any partly entered code.
				mListLayout.setVisibility(View.VISIBLE);
				mPassCodeLayout.setVisibility(View.GONE);
				mLoginCode.setText("");					
				break;
			}
		}
	};

/**
 * Listens for the rotate broadcast and rebuilds the dialog layout in place, restoring visible
 * panels, entered text, focus and the refresh spinner.
 */
private class RotateReceiver extends BroadcastReceiver{

public void registerReceiver(){
    // Registered on the activity; an unregister without a matching register makes Android throw
    // IllegalArgumentException, so onResume and onDestroyView must stay paired.
    getActivity().registerReceiver(this, new IntentFilter(INTENT_ROTATE));
}

public void unregisterReceiver(){
    getActivity().unregisterReceiver(this);
}

@Override
public void onReceive(Context context, Intent intent) {
        // mContentvView is null until the first initLayout, so a broadcast before that is ignored.
        if(INTENT_ROTATE.equals(intent.getAction()) && mContentvView != null){
        ((MainActivity)getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("AWSENDER", "DeviceListFragment::RotateReceiver reloadUI");
                            // State is captured before initLayout replaces every view field with
                            // fresh views.
                            int mListLayoutVisability = mListLayout.getVisibility();
                            int mPassCodeLayoutVisability = mPassCodeLayout.getVisibility();
                            boolean isManual = mManualInput.isFocused();
                            boolean isRefreshing = mSwipeLayout.isRefreshing();
                            String manualInputText = mManualInput.getText().toString();
                            String loginCodeText = mLoginCode.getText().toString();

        				initLayout();
        				
                        mListLayout.setVisibility(mListLayoutVisability);
                        mPassCodeLayout.setVisibility(mPassCodeLayoutVisability);
                        
                        // The existing adapter is attached to the new list view, so found
                        // receivers survive without a new search.
                        mListView.setAdapter(mAdapter);
                        mLoginCode.setText(loginCodeText);
                        // The spinner is restored through WHAT_REFRESHING rather than set
                        // directly.
                        if(isRefreshing){
                        		mHandler.sendEmptyMessage(WHAT_REFRESHING);
                        }

                        // Size is computed again from the display, e.g. 1000 high by 2000 wide
                        // after rotation gives 800 by 1800.
                        mDeviceListLayout.getLayoutParams().height = (int) (mPresenterManager.getDisplayHeight() * 0.8f);
        				mDeviceListLayout.getLayoutParams().width = (int) (mPresenterManager.getDisplayWidth()  * 0.9f);
        				mDeviceListLayout.requestLayout();
        				// The dialog's content is swapped to the new root so the fresh views
        				// appear.
        				getDialog().setContentView(mContentvView);
        				
        				if(isManual)
        					mManualInput.requestFocus();
                        // Text is restored after focus, so the new field holds the saved input
                        // when the rebuild finishes.
                        mManualInput.setText(manualInputText);
                        }
                });
    }
    }
    }

/**
 * Assigned in initLayout and replaced on each rotation rebuild.
 */
EditText mManualInput = null;
ImageView mManualClear = null;
LinearLayout mCloseLayout = null;
LinearLayout mDisconnectLayout = null;
RelativeLayout mPassCodeLayout = null;
EditText mLoginCode = null;
LinearLayout mCancelLayout = null;
DeviceListAdapter mAdapter = null;
FrameLayout mDeviceListLayout = null;
RelativeLayout mListLayout = null;
FrameLayout mManualLayout = null;

SwipeRefreshLayout mSwipeLayout = null;
ListView mListView = null;

/**
 * Runs on an AsyncTask background thread: it posts the spinner, waits the given milliseconds, and
 * then searches only if the fragment is still added; an interrupted wait returns without
 * searching.
 */
private void searchReceiver(long timer){

    new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params_null) {
            Log.d("AWSENDER", "DeviceListFragment::searchReceiver start()");
            mHandler.sendEmptyMessage(WHAT_REFRESHING);

            try {
                TimeUnit.MILLISECONDS.sleep(timer);
            }catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            if(!isAdded())
                return null;

            mReceiverSearchUtil.goSearchReceiver(getActivity());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }.execute();
}

/**
 * Does nothing when no base station property is known. An alphanumeric code switches the field to
 * text, limits it to usLoginCodeLen when that is positive, and opens the login dialog unless it is
 * already showing. A numeric code limits the field to 4 digits, makes it unfocusable so only the
 * keypad fills it, and shows the pad in place of the list.
 */
private void setLoginCodeType(){
	if(WPSClientAdapter.mBaseStationProperty != null)
	{
		if(WPSClientAdapter.mBaseStationProperty.bLoginCodeAlpha)
		{
			mLoginCode.setInputType(InputType.TYPE_CLASS_TEXT);
			mLoginCode.setClickable(true);
			mLoginCode.setFocusable(true);
			mLoginCode.setFocusableInTouchMode(true);
			
			//limit the input length of password
			int maxPasswordLength = WPSClientAdapter.mBaseStationProperty.usLoginCodeLen;
			if(maxPasswordLength > 0) {
				mLoginCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxPasswordLength)});
			}
			
			if(mAlphaNumericLoginDialog != null && mAlphaNumericLoginDialog.isShowing())
				return;
			
			showAlphaNumericLoginDialog();
		}
		else
		{
			mLoginCode.setInputType(InputType.TYPE_CLASS_NUMBER);
			mLoginCode.setClickable(false);
			mLoginCode.setFocusable(false);
			mLoginCode.setFocusableInTouchMode(false);
			mLoginCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
			
			mListLayout.setVisibility(View.GONE);
			mPassCodeLayout.setVisibility(View.VISIBLE);
		}
	}
}

/**
 * Implemented by the host to refresh its view of the connected device.
 */
public interface DeviceListListener {	     
        public void updateConnectDevice();
}

private void inputTextSearchListItem(String inputText){
	// Looks for a stored device whose hostname equals the input exactly; the first match logs in
	// by its index, or warns if it is already connected, and returns.
	if(mReceiverSearchUtil.getDevicesCount() > 0 && mReceiverSearchUtil.getDeviceItems().size() > 0){
		try {
			synchronized (mReceiverSearchUtil) {
				for (int i = 0; i < mReceiverSearchUtil.getDevicesCount(); i++) {
					if(inputText.equals(mReceiverSearchUtil.getDeviceItems().get(i).getHostname())){
						if (mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED
								&& mWpsClientAdapter.deviceIP.equals(mReceiverSearchUtil.getDeviceItems().get(i).getIP())) {
							new AlertDialog.Builder(getActivity())
									.setMessage(getString(R.string.STR_IDX_ALREADY_CONNECTED))
									.setTitle(getString(R.string.STR_IDX_WARNING))
									.setPositiveButton(getString(R.string.STR_IDX_OK), null)
									.show();
						} else {
							isNetworkOnline();
							mReceiverIp = mReceiverSearchUtil.getDeviceItems().get(i).getIP();
							mReceiverHostname = mReceiverSearchUtil.getDeviceItems().get(i).getHostname();
							mReceiverSearchUtil.isAutoConnected = true;
							mReceiverSearchUtil.goLogin(i, getActivity());
						}
						return;
					}
				}
			}
		} catch (Exception e) {
			// An exception inside the loop is only printed and falls through to the IP login
			// below.
			e.printStackTrace();
		}
	}

	// Reached when nothing matched or no devices are known; the raw text is tried as an IP with an
	// empty code.
	mReceiverSearchUtil.loginByInputIp(inputText.toString(), "", getActivity());
}

/**
 * The dialog shows the login name and the target's hostname or IP. Login copies the typed code
 * into mLoginCode and clicks the enter key, so onClick's enter path runs; Cancel hides the
 * keyboard and clicks the cancel row, which disconnects and hides the passcode entry.
 */
private void showAlphaNumericLoginDialog() {
	Log.d("AWSENDER", "showAlphaNumericLoginDialog");
	
	LinearLayout root = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.receiver_login_dialog, null);
	final TextView tv_LoginId = (TextView) root.findViewById(R.id.login_id);
	final EditText et_LoginCode = (EditText) root.findViewById(R.id.login_pwd);
	final TextView receiverSSID = (TextView) root.findViewById(R.id.receiver_login_SSID);
	
	et_LoginCode.requestFocus();
	tv_LoginId.setText(mReceiverSearchUtil.getLoginName());
	receiverSSID.setText(!mReceiverHostname.isEmpty() ? mReceiverHostname : mReceiverIp);
	
	et_LoginCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				if (imm != null) {
				    // Forces the soft keyboard open as soon as the code field gains focus.
				    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	});
	
	mAlphaNumericLoginDialog = new AlertDialog.Builder(getActivity())
		.setView(root)
		.setTitle(R.string.STR_IDX_LOGIN) 
		.setCancelable(true)
		.setPositiveButton(R.string.STR_IDX_LOGIN,
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mLoginCode.setText(et_LoginCode.getText().toString());
						mContentvView.findViewById(R.id.btn_passcode_enter).callOnClick();
					}
				})
		.setNegativeButton(R.string.STR_IDX_CANCEL, 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(imm != null && et_LoginCode != null){
							imm.hideSoftInputFromWindow(et_LoginCode.getWindowToken(), 0);
						}
						mContentvView.findViewById(R.id.cancelLayout).callOnClick();
					}
				})
		.show();
		
	// Set after show; any editor action submits through the enter key path and dismisses the
	// dialog itself, while the buttons rely on AlertDialog closing it by default.
	et_LoginCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(imm != null)
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			mLoginCode.setText(et_LoginCode.getText().toString());
			mContentvView.findViewById(R.id.btn_passcode_enter).callOnClick();
			mAlphaNumericLoginDialog.dismiss();
			
			return true;
		}
	});
}
}
