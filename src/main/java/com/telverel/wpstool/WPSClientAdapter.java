/*
 * Wraps a sender SDK adapter singleton and a native DLNA wrapper behind one object that keeps
 * connection flags, device details and a status value. Login connects through the SenderAdapter,
 * caches the base station property and capability in static fields, and derives the device IP,
 * SSID and display hostname. The image methods (view, AVC buffer, raw buffer, file) pass a split
 * area to the adapter, map its result onto the status and report through WPSListener. Media files
 * go through DLNA instead: the renderer at deviceIP is opened, the local file is served at the
 * local IPv4 address on a fixed port, and Play is called. DLNA callbacks reset the play flags, and
 * release drops the singleton and frees DLNA on a background thread.
 */
package com.telverel.wpstool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop2sdk.adapter.SenderAdapter;
import com.telverel.mirrorop2sdk.util.BaseStationCapability;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.util.DLNAJniWrapper;
import com.telverel.util.LicenseTypeTool;
import com.telverel.util.OnDlnaEventListener;
import com.telverel.util.WPSException;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Acts as the DLNA event listener: DLNAinitialize registers this instance, so the wrapper calls
 * OnStop, OnDisconnect, OnGetPlayState and OnFindingTheDMRByIP on it. The constructor stores
 * itself in sWpsClientAdapter, which getInstance returns afterwards.
 */
public class WPSClientAdapter implements OnDlnaEventListener {

	public static final int SEND_IB_ERROR = 1;
	public static final int CAP_ENGINE_ERROR = 2;
	public static final int FAIL_START_PLAY_IMAGE = 3;
	public static final int WPS_MANAGER_ERROR = 4;
	public static final int CONNECT_CLOSE = 0;
	/**
	 * 0x80 does not fit a signed Java byte, so it is written as -128, which has the same bit
	 * pattern.
	 */
	public static final byte AUTO_LAYOUT_PARAMETER = -128;// LAYOUT_TYPE_AUTO_LAYOUT 0x80

	public static final byte FULL_SCREEN_LAYOUT_PARAMETER = 0;// LAYOUT_TYPE_SINGLE_FULLSCREEN 0x00
	private static final int VIDEOTYPE = 0;
	private static final int AUDIOTYPE = 1;
	private static final int IMAGETYPE = 2;
	/**
	 * Port handed to MediaSourceByLocalFile together with the local IP address when a file is
	 * served for DLNA playback.
	 */
	private static final int VIDEOPORT = 1041;

	/**
	 * Overwritten by every image play call that gets past the conference check, so it holds the
	 * split area of the latest attempt, not only of successful ones.
	 */
	public byte mSplitArea = FULL_SCREEN_LAYOUT_PARAMETER;
	int mIBQueueSize = 2;
	int mMaxFPS = 2;
	int mImageCodec = WPSManager.IC_DEFAULT;

	int mSFMaxFPS = 500;// 500 max fps

	/**
	 * Stays null until the first setStatus. getStatus maps null to STATUS_DISCONNECTED, but the
	 * play methods compare the field directly, where null does not equal STATUS_DISCONNECTED.
	 */
	private WPSManager.STATUS mStatus;
	/**
	 * Local half of the connection check: IsConnected also asks the SDK, and DLNAinitialize only
	 * runs renderer discovery while this is true.
	 */
	private boolean mIsConnected;

	public String deviceIP = "";
	public String deviceSSID = "";
	public String deviceHostname = "";

	protected Context mContext = null;
	private static final String tag = "AWSENDER";
	/**
	 * Created only in init, which setContext calls; the constructor does not create it, so
	 * setContext must run before registerErrorHandling.
	 */
	private ArrayList<OnErrorListener> mErrorArray;

	private VideoEventListener mVideoEventListener = null;
	private WPSListener mWPSListener = null;

	public View mPlyaingView = null;

	/**
	 * Static, so every caller sees the values from the latest Login; release sets both to null.
	 */
	public static BaseStationProperty mBaseStationProperty;
	public static BaseStationCapability mBaseStationCapability;

	/**
	 * Set only by ConnectDMR on success, cleared by ConnectDMR on failure, by DLNAinitialize,
	 * Logout and OnConnectClose.
	 */
	private boolean isConnectDMR = false;
	private DLNAJniWrapper dlna = new DLNAJniWrapper();
	/**
	 * Guards dlna.Init so it runs once until DLNArelease clears it.
	 */
	private boolean hasInitDLNA = false;

	protected boolean m_bPlay = false;
	protected boolean m_bPause = false;
	/**
	 * Set by the OnFindingTheDMRByIP callback; nearly every DLNA control method returns -1 (or
	 * false) while it is false.
	 */
	protected boolean m_bDlna = false;

	/**
	 * Wall-clock milliseconds of the last StopPlayImage call, 0 if none yet.
	 */
	private long mLastStopTime = 0;

	private byte mLastSuccessSplit = 0;

	public SenderAdapter mSenderAdapter;
	static WPSClientAdapter sWpsClientAdapter;
	static final String mSuperLoginCode = "5885";

	/**
	 * Registers itself as the shared instance before initialising the SDK, so a failing SDK init
	 * still leaves the instance in place.
	 */
	protected WPSClientAdapter(Context context) {
		Log.d(tag, "WPSClientAdapter:: WPSClientAdapter()");
		mContext = context;
		sWpsClientAdapter = this;
		mSplitArea = FULL_SCREEN_LAYOUT_PARAMETER;

		// Use MirrorOp SDK 2.0 to maintain your WPS connection
		mSenderAdapter = SenderAdapter.getInstance();
		senderAdapterInitialize();
	}

	/**
	 * Get Instance of WPSClientAdapter.
	 * 
	 * @param ctx
	 *            : context in the Android.
	 * @return WPSClientAdapter.
	 */
	public static synchronized WPSClientAdapter getInstance(Context ctx) {
		Log.i(tag, "WPSClientAdapter getInstance()");
		// Only the first call creates an instance; later calls return the existing one and ignore
		// ctx, until release sets the static field back to null.
		if (sWpsClientAdapter == null)
		{
			Log.d(tag, "WPSClientAdapter getInstance() instance is null");
			return new WPSClientAdapter(ctx);
		}
		else
		{
			return sWpsClientAdapter;
		}
	}

	/**
	 * Replaces the context and creates a fresh error listener list, dropping any listeners
	 * registered before.
	 */
	public void setContext(Context context) {
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		mErrorArray = new ArrayList<OnErrorListener>();
	}

	/**
	 * The same listener also receives SDK status events through setStatusListener.
	 */
	public void setWPSListener(WPSListener listener) {
		mWPSListener = listener;
		setStatusListener(listener);
	}

	public void senderAdapterInitialize() {
		// A negative result is only logged; the adapter is used as is afterwards.
		int ret = mSenderAdapter.init();
		if (ret < 0)
			android.util.Log.e(tag, "[MirrorOp2] Init SDK failed: " + ret);
	}

	public void setVideoListener(VideoEventListener listener) {
		mVideoEventListener = listener;
	}

	public interface OnErrorListener {
		public void onError(int error_id);
	}

	public void registerErrorHandling(OnErrorListener ver_err) {

		// Null listeners are ignored; duplicates are added again, since the list does not check.
		if (ver_err == null)
			return;
		mErrorArray.add(ver_err);

	}

	public synchronized int ResumePlayImage() {
		mSenderAdapter.ResumePlayView();
		return 0;
	}

	public synchronized int PausePlayImage() {
		mSenderAdapter.PausePlayView();
		return 0;
	}

	/**
	 * Stops only the view-based stream and leaves mStatus unchanged; the buffer and file play
	 * methods call it before starting their own stream.
	 */
	public synchronized int StopPlayView() {
		mSenderAdapter.StopPlayView();
		return 0;
	}

	public long getLastStopTime() {
		return mLastStopTime;
	}

	/**
	 * Records the stop time, sets STATUS_STOP unless already disconnected, then stops sending. Any
	 * exception is caught and passed to the listener with true, and the method always returns 0.
	 */
	public synchronized int StopPlayImage() {
		Log.i(tag, "WPSClientAdapter::StopPlayImage");
		Exception excep = null;
		try {
			{
				mLastStopTime = System.currentTimeMillis();
				if (mStatus != WPSManager.STATUS.STATUS_DISCONNECTED)
					setStatus(WPSManager.STATUS.STATUS_STOP);
				mSenderAdapter.StopSend();

			}
		} catch (Exception e) {
			excep = e;
			e.printStackTrace();
		}
		if (mWPSListener != null) {
			mWPSListener.onStopPlayImageDone(true, excep);
		}
		return 0;
	}

	/**
	 * The parameter shadows the field and must be an Activity, since it is cast to post the dialog
	 * on the UI thread. The OK handler is empty, so the button only dismisses the dialog.
	 */
	public void ShowErrorMessage(final Context mContext, final WPSException wpsException) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mContext)
						.setTitle(mContext.getString(R.string.STR_IDX_ERROR))
						.setMessage(wpsException.getMessage())
						.setPositiveButton(mContext.getString(R.string.STR_IDX_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).show();
			}
		});

	}

	public byte getCurrentSplitArea() {
		return mSplitArea;
	}

	public void setCurrentSplitArea(byte splitArea) {
		mSplitArea = splitArea;
	}

	public void setLastSuccessProjectSplit(byte split) {
		mLastSuccessSplit = split;
	}

	public byte getLastSuccessProjectSplit() {
		return mLastSuccessSplit;
	}

	public void setWPSClientAdapterMaxFPS(int maxfps) {
		mMaxFPS = maxfps;
	}

	/**
	 * The split area is not used; the call only flags a device-side start request to the SDK.
	 */
	public void OnStartPlayImage(byte splitArea) {
		Log.v(tag, "WPSClientAdapter:: OnStartPlayImage()");
		mSenderAdapter.setDeviceReqForStart(true);
	}

	/**
	 * Sets STATUS_STOP locally before passing the split area on to the SDK.
	 */
	public void OnStopPlayImage(byte splitArea) {
		Log.v(tag, "WPSClientAdapter:: OnStopPlayImage()");
		setStatus(WPSManager.STATUS.STATUS_STOP);
		mSenderAdapter.OnStopPlayImage(splitArea);
	}

	@Override
	public int OnStop(int reason) {
		Log.d(tag, "WPSClientAdapter:: OnStop() " + reason);
		if (m_bPlay) {
			m_bPlay = false;
			if (m_bDlna) {
				byte[] data = new byte[4];
				data[0] = 0;
				data[1] = 0;
				data[2] = 0;
				data[3] = 0;
				if (-1 == reason) {
					data[0] = 0;
				} else if (-3 == reason || -4 == reason || -5 == reason) {
					data[0] = 1;
				} else {
					data[0] = 2;
				}
			}
		}
		if (mVideoEventListener != null) {
			setStatus(WPSManager.STATUS.STATUS_STOP);
			mVideoEventListener.onStop(reason);
		}
		return 0;
	}

	/**
	 * The listener is told first, then sending is stopped through StopPlayImage, which also
	 * reports onStopPlayImageDone.
	 */
	public void OnSendIBError() {
		Log.e(tag, "WPSClientAdapter:: OnSendIBError()");
		if (mWPSListener != null)
			mWPSListener.onSendIBError();
		StopPlayImage();
	}

	public synchronized int DeviceDiscover(Object discoveryListener) {
		int ret = mSenderAdapter.StartDiscovery(discoveryListener);
		Log.i(tag, "WPSClientAdapter::DeviceDiscover: " + ret);
		return ret;
	}

	public synchronized int StopDiscovery() {
		int ret = mSenderAdapter.StopDiscovery();
		Log.i(tag, "WPSClientAdapter::StopDiscovery: " + ret);
		return ret;
	}

	/**
	 * Resets all session state. The DLNA connection is closed only if m_bDlna was set, so that
	 * check has to come before m_bDlna is cleared below.
	 */
	public void OnConnectClose() {
		Log.v(tag, "WPSClientAdapter:: OnConnectClose()");
		isConnectDMR = false;
		if (m_bDlna) {
			dlna.ConnectClose();
		}
		m_bPause = false;
		m_bPlay = false;
		m_bDlna = false;
		deviceIP = "";
		deviceSSID = "";
		deviceHostname = "";
		mIsConnected = false;
		setStatus(WPSManager.STATUS.STATUS_DISCONNECTED);
		mSenderAdapter.OnConnectClose();
	}

	@Override
	public int OnDisconnect(int reason) {
		Log.d(tag, "WPSClientAdapter:: OnDisconnect() " + reason);
		if (m_bDlna && m_bPlay) {
			byte[] data = new byte[4];
			data[0] = 2;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
		}
		OnConnectClose();
		return 0;
	}

	public synchronized boolean IsConnected() {
		// Both the local flag and the SDK must report a connection; while mIsConnected is false
		// the SDK is not asked.
		return ((mIsConnected) ? mSenderAdapter.IsConnected() : false);
	}

	/**
	 * Property and capability are cached even when login fails, and mIsConnected first takes the
	 * SDK's value. The listener gets STATUS_STOP on success, otherwise the previous status.
	 */
	public synchronized int Login(InetAddress inetAddress, String password, String code,
			int backdoor) {

		Log.e(tag, "WPSClientAdapter:: Login()");
		int retval = 0;
		retval = mSenderAdapter.Login(inetAddress.getHostAddress(), 0, 0, password, code, backdoor);

		mBaseStationProperty = this.mSenderAdapter.getBaseStationProperty();
		mBaseStationCapability = this.mSenderAdapter.getBaseStationCapability();

		mIsConnected = this.mSenderAdapter.IsSenderAdapterConnected();

		if (retval >= 0) {
			this.setStatus(WPSManager.STATUS.STATUS_STOP);
			this.deviceIP = inetAddress.getHostAddress();

			// String.trim removes leading and trailing characters up to U+0020, which includes NUL
			// padding.
			this.deviceSSID = new String(mBaseStationProperty.strWiFiSSID).trim();

			if (this.mBaseStationProperty.strHostName != null
					&& !this.mBaseStationProperty.strHostName.trim().isEmpty()
					&& !this.mBaseStationProperty.strHostName.trim().equals(""))
				this.deviceHostname = this.mBaseStationProperty.strHostName.trim();
			else if (this.deviceSSID != null && !this.deviceSSID.trim().isEmpty()
					&& !this.deviceSSID.trim().equals(""))
				// Fetch the hostname as SSID if Empty hostname returned in
				// capability data
				this.deviceHostname = this.deviceSSID;
			else if (this.deviceIP != null)
				// Fetch the hostname as IP if Empty SSID and Empty hostname
				this.deviceHostname = this.deviceIP;

			mIsConnected = true;
		}

		if (mWPSListener != null) {
			mWPSListener.onLoginDone(inetAddress.getHostAddress(), this.getStatus(), retval);
		}

		return retval;
	}

	/**
	 * A DLNA video is stopped before the SDK disconnects, and the start-send flag is cleared last,
	 * after the listener has been told.
	 */
	public synchronized void Logout() {
		Log.e(tag, "WPSClientAdapter:: Logout()");

		if (this.isConnectDMR)
			this.StopVideoFile();

		mSenderAdapter.Disconnect();

		isConnectDMR = false;
		if (mWPSListener != null)
			mWPSListener.onLogOutDone();
		this.setStatus(WPSManager.STATUS.STATUS_DISCONNECTED);

		mSenderAdapter.setIsStartSend(false);
	}

	public synchronized void setIsStartSend(boolean isStartSend) {

		mSenderAdapter.setIsStartSend(isStartSend);
	}

	public int setStatusListener(Object sl) {
		int ret = mSenderAdapter.setStatusListener(sl);
		Log.i(tag, "WPSClientAdapter::setStatusListener: " + ret);
		return ret;
	}

	public void setStatus(WPSManager.STATUS stat) {
		mStatus = stat;

	}

	public WPSManager.STATUS getStatus() {
		return (mStatus != null) ? mStatus : WPSManager.STATUS.STATUS_DISCONNECTED;
	}

	public BaseStationCapability getBaseStationCapability() {
		return this.mSenderAdapter.getBaseStationCapability();
	}

	public BaseStationProperty getBaseStationProperty() {
		return this.mSenderAdapter.getBaseStationProperty();
	}

	public synchronized int ForwardMessage(int id, int payload, String mgs) {
		int ret = mSenderAdapter.ForwardMessage(id, payload, mgs);
		Log.i(tag, "WPSClientAdapter::ForwardMessage: " + ret);
		return ret;
	}

	/**
	 * Reads "LicenseType" with argument 0, and if that is not 8226 reads "LicenseType-LTA" with
	 * argument 1, storing the result in the shared MOPGlobal field. On 8226 it starts server
	 * validation when the serial is not blank and returns true; every other value returns false.
	 */
	public boolean checkLicense(final Context context) {
		MOPGlobal.m_LicensedType = LicenseTypeTool.getLicenseType(context, "LicenseType", 0);

		if (MOPGlobal.m_LicensedType == 8226) {
			Log.i(tag, "WPSClientAdapter::checkLicense  Licensed Version:M");
		} else {
			MOPGlobal.m_LicensedType = LicenseTypeTool.getLicenseType(context, "LicenseType-LTA", 1);
			if (8226 == MOPGlobal.m_LicensedType) {
				Log.i(tag, "WPSClientAdapter::checkLicense  Licensed Version:A");
			} else {
				Log.i(tag, "WPSClientAdapter::checkLicense  NonKeyLicensed Version");
			}
		}

		if (MOPGlobal.m_LicensedType == 8226) {
			/* ACTIVATE the Key Lic */
			String sn = LicenseTypeTool.getSN(context);
			if (sn != null && !sn.trim().isEmpty()) {
				LicenseTypeTool.validateKeyOnServerV2Thread(context, sn);
			}
			return true;
		}

		return false;
	}

	/**
	 * Returns false for a null property. Otherwise it runs the same license lookup as
	 * checkLicense, and a match returns true before the property is examined. Any exception is
	 * logged and gives false.
	 */
	public boolean isLicenseBundle(final Context context,
			BaseStationProperty baseStationProperty) {
		boolean isPlexBundle = false;
		if (null == baseStationProperty) {
			return isPlexBundle;
		}
		
		try {

			MOPGlobal.m_LicensedType = LicenseTypeTool.getLicenseType(context, "LicenseType", 0);

			if (MOPGlobal.m_LicensedType == 8226) {
				Log.i(tag, ":Licensed Version:M");
			} else {
				MOPGlobal.m_LicensedType = LicenseTypeTool.getLicenseType(context,
						"LicenseType-LTA", 1);
				if (8226 == MOPGlobal.m_LicensedType) {
					Log.i(tag, ":Licensed Version:A");
				} else {
					Log.i(tag, ":NonKeyLicensed Version");
				}
			}

			if (MOPGlobal.m_LicensedType == 8226) {
				isPlexBundle = true;
				return isPlexBundle;
			}

			String strCustomName = "";
			if (baseStationProperty.strCustomName != null
					&& !baseStationProperty.strCustomName.isEmpty()) {
				strCustomName = new String(baseStationProperty.strCustomName).trim();
			}

			// Check the Bundle
			if (baseStationProperty.bAndroidApp || (strCustomName.equalsIgnoreCase("bcsc"))
					|| (strCustomName.equalsIgnoreCase("bcsm"))) {
				Log.d(tag, "WPSClientAdapter::isLicenseBundle() BaseStationProperty.bAndroidApp = " + baseStationProperty.bAndroidApp);
				isPlexBundle = true;
				return isPlexBundle;
			}

			Log.i(tag,
					"WPSClientAdapter::isLicenseBundle() No Bundle, No key registration");

		} catch (Exception e) {
			e.printStackTrace();
			Log.w(tag, "WPSClientAdapter::isLicenseBundle() SomeError haapen ");
		}

		return isPlexBundle;
	}

	/**
	 * Width, height and longEdge are only logged. In conference control with sending already
	 * started, the call fails with -6528316 before mSplitArea changes. A disconnected status turns
	 * an SDK success into -1, for example 0 becomes -1 and the listener gets false.
	 */
	public synchronized int mopStartPlayImage(View view, int sizevalue, int videoquality,
			byte splitArea) {
		int width = view.getWidth();
		int height = view.getHeight();

		int longEdge = (width > height) ? width : height;

		Log.i(tag, "WPSClientAdapter::mopStartPlayImage width = " + width + " height = " + height
				+ " longEdge = " + longEdge);
		Exception excep = null;
		int result = 0;
		try {
			if (mSenderAdapter.isInConferenceControl(splitArea) && mSenderAdapter.getIsStartSend() == true)
			{
				result = -6528316;
				if (mWPSListener != null)
					mWPSListener.onStartPlayImageDone(false, null, -6528316);
				return -6528316;
			}
			mSplitArea = splitArea;
			result = mSenderAdapter.StartPlayImage(view, sizevalue, 1.0F, splitArea);

			if (mStatus != WPSManager.STATUS.STATUS_DISCONNECTED && result >= 0)
				this.setStatus(WPSManager.STATUS.STATUS_PLAY_IMAGE);
			else if (mStatus == WPSManager.STATUS.STATUS_DISCONNECTED)
				result = -1;
			else
				setStatus(WPSManager.STATUS.STATUS_STOP);

		} catch (Exception e) {
			excep = e;
		}
		if (mWPSListener != null)
			mWPSListener.onStartPlayImageDone((result >= 0) ? true : false, excep, result);

		return result;
	}

	/**
	 * Unlike the other image methods there is no conference-control check; the view stream is
	 * stopped before the AVC buffer is sent.
	 */
	public synchronized int PlayAVCImageBuffer(ByteBuffer bbuf, int width, int stride, int height,
			int bufferSize, byte splitArea) {

		Log.i(tag, "WPSClientAdapter::PlayAVCImageBuffer");

		Exception excep = null;
		int result = 0;
		try {

			mSplitArea = splitArea;
			this.StopPlayView();
			result = mSenderAdapter.PlayAVCImageBuffer(bbuf, width, stride, height, bufferSize, splitArea);

			if (mStatus != WPSManager.STATUS.STATUS_DISCONNECTED && result >= 0)
				setStatus(WPSManager.STATUS.STATUS_PLAY_IMAGE);
			else if (mStatus == WPSManager.STATUS.STATUS_DISCONNECTED)
				result = -1;
			else
				setStatus(WPSManager.STATUS.STATUS_STOP);

		} catch (Exception e) {
			excep = e;
			e.printStackTrace();
		}
		if (mWPSListener != null)
			mWPSListener.onStartPlayImageDone((result >= 0) ? true : false, excep, result);

		return result;
	}

	/**
	 * Same flow as mopStartPlayImage, except the view stream is stopped first and a caught
	 * exception is printed before the listener is told.
	 */
	public synchronized int PlayImageBuffer(ByteBuffer pBuffer, int iWidth, int iHeight,
			int iBpp, byte splitArea, boolean isDIB) {

		Log.i(tag, "WPSClientAdapter::PlayImageBuffer");

		Exception excep = null;
		int result = 0;
		try {
			if (mSenderAdapter.isInConferenceControl(splitArea) && mSenderAdapter.getIsStartSend() == true)
			{
				result = -6528316;
				if (mWPSListener != null)
					mWPSListener.onStartPlayImageDone(false, null, -6528316);
				return -6528316;
			}
			mSplitArea = splitArea;
			this.StopPlayView();
			result = mSenderAdapter.PlayImageBuffer(pBuffer, iWidth, iHeight, iBpp, splitArea, isDIB);

			if (mStatus != WPSManager.STATUS.STATUS_DISCONNECTED && result >= 0)
				this.setStatus(WPSManager.STATUS.STATUS_PLAY_IMAGE);
			else if (mStatus == WPSManager.STATUS.STATUS_DISCONNECTED)
				result = -1;
			else
				setStatus(WPSManager.STATUS.STATUS_STOP);

		} catch (Exception e) {
			excep = e;
			e.printStackTrace();
		}
		if (mWPSListener != null)
			mWPSListener.onStartPlayImageDone((result >= 0) ? true : false, excep, result);

		return result;
	}

	/**
	 * Same conference check and status mapping as PlayImageBuffer, but the SDK reads the image
	 * from the file path.
	 */
	public synchronized int PlayImageFile(String strFile, byte split, boolean isDIB) {
		Log.i(tag, "WPSClientAdapter::PlayImageFile");

		Exception excep = null;
		int result = 0;
		try {
			if (mSenderAdapter.isInConferenceControl(split) && mSenderAdapter.getIsStartSend() == true)
			{
				result = -6528316;
				if (mWPSListener != null)
					mWPSListener.onStartPlayImageDone(false, null, -6528316);
				return -6528316;
			}
			mSplitArea = split;
			this.StopPlayView();
			result = mSenderAdapter.PlayImageFile(strFile, split, isDIB);

			if (mStatus != WPSManager.STATUS.STATUS_DISCONNECTED && result >= 0)
				this.setStatus(WPSManager.STATUS.STATUS_PLAY_IMAGE);
			else if (mStatus == WPSManager.STATUS.STATUS_DISCONNECTED)
				result = -1;
			else
				setStatus(WPSManager.STATUS.STATUS_STOP);

		} catch (Exception e) {
			excep = e;
			e.printStackTrace();
		}
		if (mWPSListener != null) {
			mWPSListener.onStartPlayImageDone((result >= 0) ? true : false, excep, result);
		}

		return result;
	}

	@Override
	public int OnGetPlayState(int error) {
		Log.d(tag, "WPSClientAdapter:: OnGetPlayState() " + error);
		return 0;
	}

	@Override
	public int OnFindingTheDMRByIP() {
		Log.d(tag, "WPSClientAdapter:: OnFindingTheDMRByIP()");
		// This callback is what enables the DLNA controls below, which all check m_bDlna.
		m_bDlna = true;
		return 0;
	}

	/**
	 * Init runs once. On later calls ret stays 0, so discovery at deviceIP is repeated whenever
	 * connected. Discovery's own result is ignored, and isConnectDMR is reset until ConnectDMR
	 * succeeds.
	 */
	public int DLNAinitialize() {
		int ret = 0;
		if (!hasInitDLNA) {
			dlna.SetDlnaEventListener(this);
			ret = dlna.Init();
			hasInitDLNA = true;
			Log.e(tag, "WPSClientAdapter:: WPSClientAdapter() dlna.Init().");
		}
		if (ret < 0)
			Log.e(tag, "WPSClientAdapter:: WPSClientAdapter() dlna.Init() failed.");
		else if (this.mIsConnected)
		{
			dlna.DMRDiscover(deviceIP);
			isConnectDMR = false;
		}
		return ret;
	}

	/**
	 * Runs on a new thread without locking, so the call returns before Release finishes.
	 * hasInitDLNA is cleared so the next DLNAinitialize runs Init again.
	 */
	public void DLNArelease() {
		Thread t = new Thread() {
			public void run() {
				if (dlna != null)
					Log.e(tag, "WPSClientAdapter:: WPSClientAdapter() dlna.Release().");
				hasInitDLNA = false;
				dlna.Release();
			}
		};
		t.start();
	}

	/**
	 * Throws -6528306 when disconnected and -6528326 when the file is missing, then stops image
	 * sending before the file is handed to DLNA. Either DLNA step failing throws -6528304; success
	 * sets the play flags and STATUS_PLAY_FILE_STREAM and returns 0.
	 */
	public synchronized int PlayMediaFile(String mediaFile, int type, boolean bRepeat, boolean bAudio) throws WPSException {
		Log.i(tag, String.format("WPSClientAdapter:: PlayMediaFile %s %s", mediaFile, bRepeat));
		
		int ret = 0;
		
		if (WPSManager.STATUS.STATUS_DISCONNECTED == getStatus())
			throw new  WPSException(-6528306, null, null, null);
		
		File file = new File(mediaFile);
		if (!file.exists())
			throw new  WPSException(-6528326, mediaFile, null, null);
		
		StopPlayImage();
		
		int duration = 0;
		
		FFmpegMediaMetadataRetriever mmr = null;
		try {
			mmr = new FFmpegMediaMetadataRetriever ();
			mmr.setDataSource(mediaFile);
            // The metadata duration is in milliseconds and is cut to whole seconds, for example
            // "125430" gives 125. Any failure, including missing metadata, leaves 0.
            duration 		 = (int) (Long.parseLong(mmr.extractMetadata("duration")) / 1000);

        	Log.i(tag, String.format("WPSClientAdapter:: PlayMediaFile: duration %s", duration));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (mmr != null)
				mmr.release();
		}
		
		file = new File(mediaFile);
		// The cast to int keeps the low 32 bits, so a length above Integer.MAX_VALUE wraps.
		dlna.SetMediaInfoParas(duration, (int)file.length(), 0);

		if (dlna.MediaSourceByLocalFile(mediaFile, this.getLocalIpAddress(), VIDEOPORT, type) < 0)
			throw new WPSException(-6528304, null, null, null);
		
		if (ret >= 0 && dlna.Play() < 0)
			throw new WPSException(-6528304, null, null, null);

		m_bPlay = true;
		m_bPause = false;
		setStatus(WPSManager.STATUS.STATUS_PLAY_FILE_STREAM);
		
		return ret;
	}
	
	/**
	 * Starts at -1 so a null deviceIP skips playback. A WPSException from PlayMediaFile
	 * propagates, and the video listener is then not called.
	 */
	public synchronized int PlayVideoFile(String mediafile, boolean bRepeat, boolean bAudio) throws WPSException {

		Log.i(tag, String.format("WPSClientAdapter:: PlayVideoFile %s %s", mediafile, bRepeat));

		int ret = -1;

		if (this.deviceIP != null)
			ret = (this.dlna.ConnectOpen(this.deviceIP));

		if (ret >= 0)
			ret = this.PlayMediaFile(mediafile, VIDEOTYPE, bRepeat, bAudio);

		if (mVideoEventListener != null)
			mVideoEventListener.onPlayVideoDone(ret);

		return ret;
	}

	public synchronized int StopVideoFile() {
		Log.d(tag, "WPSClientAdapter:: StopVideoFile()");
		// Stops only when a renderer was found and a file is playing; the listener is told 0 in
		// every case.
		if (m_bDlna && m_bPlay) {
			long time1 = System.currentTimeMillis();
			dlna.Stop();
			long time2 = System.currentTimeMillis();

			Log.i(tag, "WPSClientAdapter:: stop took " + (time2 - time1) + "ms.");

			m_bPlay = false;
			setStatus(WPSManager.STATUS.STATUS_STOP);
		}

		if (mVideoEventListener != null)
			mVideoEventListener.onStopVideoDone(0);

		return 0;
	}

	/**
	 * The local pause flag flips only after the wrapper succeeds, since a negative result throws
	 * -6527004 first. From playing, a success sets m_bPause true and STATUS_PAUSE_FILE_STREAM.
	 */
	public synchronized int PauseResumeVideoFile() throws WPSException {
		Log.d(tag, "WPSClientAdapter:: PauseResumeVideoFile()");
		
		int ret;
		
		if (!m_bDlna)
			ret = -1;
		else {
			ret = dlna.PauseResume();
			if (ret < 0)
				throw new WPSException(-6527004, "PauseResume " + ret, null, null);

			m_bPause = !m_bPause;
			
			if (m_bPause)
				setStatus(WPSManager.STATUS.STATUS_PAUSE_FILE_STREAM);
			else
				setStatus(WPSManager.STATUS.STATUS_PLAY_FILE_STREAM);
			
			ret = 0;
		}

		if (mVideoEventListener != null)
			mVideoEventListener.onPauseResumeVideoDone(ret);

		return ret;
	}

	/**
	 * Returns -1 without a found renderer; otherwise the wrapper's result is returned unchanged.
	 * The media, volume and mute methods below follow the same rule.
	 */
	public synchronized int SeekVideoFile(int second) {
		Log.d(tag, "WPSClientAdapter:: SeekVideoFile() " + second);
		if (!m_bDlna)
			return -1;
		return dlna.SeekMediaFile(second);
	}

	public synchronized int GetMediaProgress() {
		Log.d(tag, "WPSClientAdapter:: GetMediaProgress()");
		if (!m_bDlna)
			return -1;
		return dlna.GetMediaProgress();
	}

	public synchronized int GetMediaDuration() {
		Log.d(tag, "WPSClientAdapter:: GetMediaDuration()");
		if (!m_bDlna)
			return -1;
		return dlna.GetMediaDuration();
	}

	/**
	 * Not synchronized, unlike the other volume and mute setters and getters.
	 */
	public int GetMaxVolLevel() {
		Log.d(tag, "WPSClientAdapter:: GetMaxVolLevel()");
		if (!m_bDlna)
			return -1;
		return dlna.GetMaxVolLevel();
	}

	public int GetMinVolLevel() {
		Log.d(tag, "WPSClientAdapter:: GetMaxVolLevel()");
		if (!m_bDlna)
			return -1;
		return dlna.GetMinVolLevel();
	}

	public synchronized int GetVolLevel() {
		Log.d(tag, "WPSClientAdapter:: GetVolLevel()");
		if (!m_bDlna)
			return -1;
		return dlna.GetVolLevel();
	}

	public synchronized int SetVolLevel(int level) {
		Log.d(tag, "WPSClientAdapter:: SetVolLevel() " + level);
		if (!m_bDlna)
			return -1;
		return dlna.SetVolLevel(level);
	}

	public synchronized int MuteUnmuteVolume() {

		Log.d(tag, "WPSClientAdapter:: MuteUnmuteVolume()");
		if (!m_bDlna)
			return -1;
		return dlna.SetMuteState();
	}

	public int GetMuteState() {
		Log.d(tag, "WPSClientAdapter:: GetMuteState()");
		if (!m_bDlna)
			return -1;
		return dlna.GetMuteState();
	}

	// True if the DMR can be connected
	public boolean IsSupportDLNA() {

		boolean sup = false;
		if (this.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
			sup = false;
		else
		{
			if (this.ConnectDMR() < 0)
				sup = false;
			else
				sup = true;
		}

		Log.i(tag, "WPSClientAdapter IsSupportDLNA() " + deviceIP + " " + sup + "," + m_bDlna
				+ ","
				+ this.getStatus().toString());
		return sup;
	}

	/**
	 * Any negative open result becomes -1 and any other becomes 0, for example 3 gives 0 with
	 * isConnectDMR true.
	 */
	public synchronized int ConnectDMR() {
		int ret = -1;
		if (this.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
			return -1;
		else if (deviceIP != null)
			ret = (this.dlna.ConnectOpen(this.deviceIP));

		if (ret < 0) {
			ret = -1;
			isConnectDMR = false;
		} else {
			ret = 0;
			isConnectDMR = true;
		}

		Log.i(tag, "WPSClientAdapter ConnectDMR() " + ret);
		return ret;

	}

	/**
	 * Calls IsSupportDLNA first, which reconnects, so the flag returned is the one that reconnect
	 * just set.
	 */
	public boolean isConnectDMR() {
		return (this.IsSupportDLNA() && this.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) ? isConnectDMR
				: false;
	}

	// True if media progress is supported
	public boolean IsGetMediaProgress() {
		Log.d(tag, "WPSClientAdapter:: IsGetMediaProgress()");
		if (!m_bDlna)
			return false;
		return true;
	}

	public synchronized void SetRepeat(boolean bRepeat) {
		this.dlna.SetRepeat(bRepeat);
	}

	// Play audio by DLNA
	public synchronized int PlayAudioFile(String mediaAudio, boolean bRepeat) throws WPSException {
		Log.i(tag, String.format("WPSClientAdapter:: PlayAudioFile %s %s", mediaAudio, bRepeat));
		if (!m_bDlna)
			return -1;
		return this.PlayMediaFile(mediaAudio, AUDIOTYPE, bRepeat, false);
	}

	public int SetAudioProperties(int sampleRate, int bitsPerSample, int numChannels,
			int audioFormat) {
		return mSenderAdapter.SetAudioProperties(sampleRate, bitsPerSample, numChannels, audioFormat);
	}

	public synchronized int SendAudioData(byte[] audioData, int offset_in_bytes,
			int size_in_bytes) {
		return mSenderAdapter.SendAudio(audioData, offset_in_bytes, size_in_bytes);
	}

	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface ni = en.nextElement();

				if (ni.getName().toLowerCase().contains("rmnet")) {
					continue;
				}
				if (!ni.isUp()) {
					continue;
				}
				Enumeration<InetAddress> en2 = ni.getInetAddresses();
				while (en2.hasMoreElements()) {
					InetAddress address = en2.nextElement();
					if (!address.isLoopbackAddress()) {
						String ia4 = address.getHostAddress().toString();
						if (ia4.indexOf(":") == -1) {
							return ia4;
						}
					}
				}
			}
		} catch (SocketException ex) {

		} catch (Exception e) {
			Log.e(tag, "WPSClientAdapter::getLocalIpAddress() " + e);
			return null;
		}
		return null;
	}

	/**
	 * True only while connected, with a non-empty deviceIP and a cached ProtocolType of 20.
	 */
	public boolean isUPDevice() {
		if (this.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
			return false;
		else if (this.deviceIP.isEmpty() || this.deviceIP == null
				|| this.deviceIP.length() == 0)
			return false;
		else if (this.mBaseStationProperty.ProtocolType == 20)
			return true;

		return false;
	}

	public void cleanImageBuffer() {
		mSenderAdapter.cleanImageBuffer();
	}

	/**
	 * After this the next getInstance builds a new instance. The cached static property and
	 * capability are cleared, and DLNA is released asynchronously.
	 */
	public synchronized void release() {
		mSenderAdapter.release();
		sWpsClientAdapter = null;
		mBaseStationProperty = null;
		mBaseStationCapability = null;
		this.DLNArelease();
	}

};
