/*
 * Finds receivers on the local network, keeps a sorted list of them for the UI, and logs in to a
 * chosen one through the WPS client. A search starts on the main-thread mSearchHandler, which
 * passes it to a worker looper thread (mDeviceHandler). The worker clears the lists, adds favorite
 * rows from the SQLite table, starts WPS discovery and two mDNS browses, and starts a 5-second
 * timer thread that posts the stop message. Each resolved service is posted back to the worker,
 * merged into mDevice_items and re-sorted, and each change is reported on the main thread through
 * OnSearchDoneListener. The lists and the announce index are shared across threads under the
 * instance lock; logins run on short-lived threads and record each success in the receiver table.
 */
package com.telverel.receiversearch;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.format.Formatter;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.util.WPSException;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;
import com.github.druk.rxdnssd.BonjourService;
import com.github.druk.rxdnssd.RxDnssd;
import com.github.druk.rxdnssd.RxDnssdBindable;
import com.github.druk.rxdnssd.RxDnssdEmbedded;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Holds one instance at a time in the static mReceiverSearchUtil. The constructor stores it there
 * and releaseInstance clears it.
 */
public class ReceiverSearchUtil {

    public final static String CLICKSHARE_DEVICE_KEYWORD1 = "bcsc";
    public final static String CLICKSHARE_DEVICE_KEYWORD2 = "bcsm";
    public final static String CLICKSHARE_DEVICE_KEYWORD3 = "csc";

    /**
     * Message codes for mSearchHandler on the main looper; they share values with the private
     * codes below without clashing, because the two sets go to different handlers.
     */
    public final static int WHAT_SEARCHING                      = 0;
    public final static int WHAT_SEARCHING_DONE                 = 1;
    public final static int WHAT_SHOW_PROGRESS_DIALOG           = 2;
    public final static int WHAT_HIDE_PROGRESS_DIALOG           = 3;
    public final static int WHAT_ADD_RECEIVER_DONE              = 4;

    /**
     * Message codes for mDeviceHandler on the worker looper thread.
     */
    private final int WHAT_ADD_DEVICE = 0;
    private final int WHAT_DEVICE_DISCOVER = 1;
    private final int WHAT_STOP_DEVICE_DISCOVER = 2;
    /**
     * Milliseconds StopDiscoverThread sleeps before it ends a search.
     */
    private final int DEVICE_DISCOVER_TIMEOUT = 5000;
    /**
     * Milliseconds passed to the WPS client's Login as its timeout.
     */
    private final int CONNECTION_TIMEOUT = 10000;

    /**
     * Assigned inside DeviceHandlerThread.run once that thread has prepared its Looper, so it
     * stays null until the worker has started running.
     */
    private Handler mDeviceHandler;

    private static RxDnssd rxDnssd;
    /**
     * Guards discoverServices and stopDiscovery so the browses are subscribed and unsubscribed
     * only once per search.
     */
    private boolean mStartDiscovery;
    /**
     * Composite of both mDNS browse subscriptions; a single unsubscribe stops both.
     */
    private Subscription subscription;
    private final static String SERVICE_TYPE_UP = "_mirrorop2s._tcp.";
    private final static String SERVICE_TYPE_UPC = "_mirrorop2upc._tcp.";
    private StopDiscoverThread mStopDiscoverThread;
    private DeviceHandlerThread mDeviceHandlerThread;

    public final static int ERROR_NOTHING               = 0;
    public final static int ERROR_NO_IPADDRESS          = 1;
    public final static int ERROR_WPSEXCEPTION          = 2;
    public final static int ERROR_NO_ANYRECEIVER        = 3;
    public final static int ERROR_LOGIN_FAIL            = 4;

    Context mContext = null;

    /**
     * Receivers shown to the UI. It is written on the worker thread and read on the main thread,
     * so access goes through the instance lock and readers get copies.
     */
    public ArrayList<ReceiverHolder> mDevice_items = new ArrayList<ReceiverHolder>();
    /**
     * Every announcement passed to addDevice, in arrival order. The index posted with each add
     * message is a position in this vector, and addReceiverHolder reads it back.
     */
    public Vector<BaseStationProperty> mVecDevAnnounce = new Vector<>();

    TextView mTextViewDeviceSSID, mTextViewLoginCode;
    EditText m_etLoginCode, m_etLoginIP, m_etLoginName;

    OnSearchDoneListener onSearchDoneListener = null;
    OnDismissListener onDismissListener = null;
    OnLoginListener onLoginListener = null;
    /**
     * Set to ERROR_LOGIN_FAIL by loginWPSException; nothing in this class resets it to
     * ERROR_NOTHING.
     */
    int mErrorCode = ERROR_NOTHING;

    public boolean isAutoConnected = false;
    WPSClientAdapter mWpsClient = null;
    private short mSearchPortBegin = 1047;
    private short mSearchPortEnd = 1050;

    private SQLiteDatabase m_ReceiverDB = null;

    InputMethodManager imm = null;
    ProgressDialog pd = null;
    private String mLoginName = "";
    private String mDeviceSSID = "";
    /**
     * Set by the constructor itself, so getInstance returns the same object until releaseInstance
     * nulls it.
     */
    public static ReceiverSearchUtil mReceiverSearchUtil;

    private PresenterManager mPresenterManager = null;
    /**
     * Next position to hand out in mVecDevAnnounce. Every place that clears that vector also
     * resets this to 0, so each index matches its entry.
     */
    private int mTempDeviceIndex = 0;

    /**
     * Private so callers go through getInstance. It must run on a thread with a Looper, normally
     * the main thread, because the mSearchHandler field initializer binds the handler to the
     * constructing thread.
     */
    private ReceiverSearchUtil(Context parent, WPSClientAdapter wps ,SQLiteDatabase sql) {
        // Permits all operations under StrictMode on the calling thread, so blocking disk and
        // network calls made from it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mContext = parent;
        mWpsClient = wps;
        m_ReceiverDB = sql;

        mPresenterManager = PresenterManager.getInstance(parent);
        rxDnssd = createDnssd();
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Called here only to fill mLoginName from the preferences; the return value is not used.
        getLoginName();
        isAutoConnected = false;
        mReceiverSearchUtil = this;
        
        // Starts the worker looper. mDeviceHandler becomes usable only after that thread's run has
        // created it.
        if (mDeviceHandlerThread == null) {
            mDeviceHandlerThread = new DeviceHandlerThread();
            mDeviceHandlerThread.setName("DeviceHandlerThread");
            mDeviceHandlerThread.start();
        }
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnLoginListener(OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
    }

    public void setOnSearchDoneListener(OnSearchDoneListener onSearchDoneListener) {
        this.onSearchDoneListener = onSearchDoneListener;
    }

    /**
     * Returns the existing instance and ignores the new arguments, or builds one, which registers
     * itself as the instance.
     */
    public static ReceiverSearchUtil getInstance(Context context, WPSClientAdapter wpsClient, SQLiteDatabase sql) {
        if (mReceiverSearchUtil == null) {
            return new ReceiverSearchUtil(context, wpsClient, sql);
        }
        return mReceiverSearchUtil;
    }
    
    /**
     * Clears the static reference first so the next getInstance builds a fresh object. It then
     * stops mDNS browsing, empties both lists and quits the worker looper, which ends
     * DeviceHandlerThread.run.
     */
    public synchronized void releaseInstance() {
        mReceiverSearchUtil = null;
        stopDiscovery();
        mDevice_items.clear();
        mVecDevAnnounce.clear();
        if (mDeviceHandlerThread != null) {
            mDeviceHandlerThread.quit();
            mDeviceHandlerThread = null;
        }
        if (pd != null) pd.dismiss();
    }

    /**
     * Chooses the mDNS backend. The embedded daemon is used below API 16 and for the manufacturer
     * and 4.4.2 release matched below; all other devices bind to the system daemon.
     */
    private RxDnssd createDnssd() {
        if (Build.VERSION. SDK_INT < 16) {
            Log.i("AWSENDER", "Using embedded version of dns sd because of API < 16");
            return new RxDnssdEmbedded();
        }
        if (Build.VERSION.RELEASE.contains("4.4.2") && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            Log.i("AWSENDER","Using embedded version of dns sd because of Samsung 4.4.2");
            return new RxDnssdEmbedded();
        }
        Log.i("AWSENDER","Using systems dns sd daemon");
        return new RxDnssdBindable(mContext);
    }

    /**
     * Runs on the main thread for each resolved service, because the browse chains observe on
     * AndroidSchedulers.mainThread. It turns the TXT records into a BaseStationProperty and hands
     * it to addDevice.
     */
    private Action1<BonjourService> mDnssdListener = new Action1<BonjourService>() {
        @Override
        public void call(BonjourService bs) {
            // Services with no TXT records or no IPv4 address are only logged and never added.
            if (!bs.getTxtRecords().isEmpty() && bs.getInet4Address() != null) {
                Log.d("AWSENDER", bs.toString());
                BaseStationProperty devInfo = new BaseStationProperty();
                devInfo.strHostName = bs.getServiceName();
                // Without a WiFiSSID record the service name stands in as the SSID, so
                // addReceiverHolder always gets a non-null SSID.
                if (bs.getTxtRecords().containsKey("WiFiSSID")) {
                    devInfo.strWiFiSSID = bs.getTxtRecords().get("WiFiSSID");
                } else {
                    devInfo.strWiFiSSID = bs.getServiceName();
                }
                devInfo.IpAddress = bs.getInet4Address().getHostAddress();
                if (bs.getTxtRecords().containsKey("ProductId")) {
                    devInfo.nProductId = Integer.valueOf(bs.getTxtRecords().get("ProductId"));
                }
                if (bs.getTxtRecords().containsKey("VendorId")) {
                    devInfo.nVendorId = Integer.valueOf(bs.getTxtRecords().get("VendorId"));
                }
                if (bs.getTxtRecords().containsKey("ModelName")) {
                    devInfo.strModelName = bs.getTxtRecords().get("ModelName");
                }
                // Checked after ModelName, so when a service has both records, prodname wins.
                if (bs.getTxtRecords().containsKey("prodname")) {
                    devInfo.strModelName = bs.getTxtRecords().get("prodname");
                }

                devInfo.ProtocolType = 30;
                Log.i("AWSENDER", "Resolve Succeeded -> \n" + devInfo.toString());
                addDevice(devInfo);
            } else {
                Log.e("AWSENDER", "Resolve failed.");
            }
        }
    };

    /**
     * Browses both service types in the local domain, then resolves each hit and queries its
     * records on the io scheduler. Calling it again while mStartDiscovery is true does nothing.
     */
    public void discoverServices() {
        if (!mStartDiscovery) {
            subscription = rxDnssd.browse(SERVICE_TYPE_UPC, "local.")
                    .compose(rxDnssd.resolve())
                    .compose(rxDnssd.queryRecords())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mDnssdListener, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e("AWSENDER", "error", throwable);
                        }
                    });

            // Wraps the first subscription and the second browse into one composite, so
            // stopDiscovery's single unsubscribe ends both.
            subscription = Subscriptions.from(subscription, rxDnssd.browse(SERVICE_TYPE_UP, "local.")
                    .compose(rxDnssd.resolve())
                    .compose(rxDnssd.queryRecords())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mDnssdListener, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e("AWSENDER", "error", throwable);
                        }
                    }));

            mStartDiscovery = true;
        }
    }

    /**
     * Does nothing unless discovery was started. Any exception from unsubscribe is printed, and
     * the flag is cleared either way.
     */
    public void stopDiscovery() {
        if (mStartDiscovery) {
            try {
                subscription.unsubscribe();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mStartDiscovery = false;
        }
    }

    /**
     * Returns a snapshot taken under the lock, so listeners can iterate while the worker keeps
     * changing mDevice_items.
     */
    public synchronized ArrayList<ReceiverHolder> getDeviceItems() {
        return new ArrayList<ReceiverHolder>(mDevice_items);
    }

    /**
     * Counts announcements, not list entries. Duplicates and filtered announcements are included,
     * so the count can be larger than the list size.
     */
    public int getDevicesCount() {
        return mVecDevAnnounce.size();
    }

    /**
     * Reads the saved login name from MainActivity's preferences, so mContext must be a
     * MainActivity. It caches the result in mLoginName.
     */
    public String getLoginName() {
        final Map<String, ?> mapPref = ((MainActivity)mContext).mSettings.getAll();
        Object objLoginName = mapPref.get(mContext.getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME));
        // When no name is saved, the device model name is used instead.
        if (objLoginName!=null)
            mLoginName = objLoginName.toString();
        else
            mLoginName = android.os.Build.MODEL;
        Log.d("AWSENDER", "ReceiverSearchUtil::getLoginName " + mLoginName);
        return mLoginName;
    }

    /**
     * Finds the local DNS suffix by reverse lookup and stores it in MOPGlobal.LOCAL_DOMAIN, which
     * loginByInputIp later appends to bare host names. It does nothing while Wi-Fi is off.
     */
    public void getDomainName(String targetIP) {
        WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        String domain;
        String ip = "";

        Log.i("AWSENDER", "ReceiverSearchUtil::getDomainName isWifi= " + wifi.isWifiEnabled() + ", ip="
                + Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress()));
        if (wifi.isWifiEnabled() && wifi.getConnectionInfo() != null) {
            int ip1 = wifi.getConnectionInfo().getIpAddress();

            // The given receiver IP is looked up when present; otherwise the phone's own Wi-Fi
            // address is used.
            if (targetIP != null && !targetIP.isEmpty())
                ip = targetIP;
            else
                ip = Formatter.formatIpAddress(ip1);

            try {
                InetAddress addr = InetAddress.getByName(ip);
                domain = addr.getCanonicalHostName();
                Log.i("AWSENDER", "ReceiverSearchUtil::getDomainName fqdn = " + domain);
                // If the reverse lookup gives back an IPv4 literal, no name was found and
                // LOCAL_DOMAIN is left as it was. For example, "rx1.office.lan" has its first dot
                // at index 3, so "office.lan" is stored. A name with no dot gives indexOf -1 and
                // is stored whole.
                if (!InetAddressUtils.isIPv4Address(domain)) {
                    int index = domain.indexOf(".");
                    domain = domain.substring(index + 1);
                    MOPGlobal.LOCAL_DOMAIN = domain;
                    Log.i("AWSENDER", "ReceiverSearchUtil::getDomainName domain = " + domain);
                }
            } catch (UnknownHostException e) {
                Log.e("AWSENDER", "ReceiverSearchUtil:: ", e);
            }
        }
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv6. It
     * returns null when no such address exists or the interfaces cannot be listed.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                Log.d("AWSENDER", "ReceiverSearchUtil:: Found NIC = " + intf.getName());
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        Log.d("AWSENDER", "ReceiverSearchUtil:: Found non-loopback address = " + inetAddress.getHostAddress());
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("AWSENDER", "ReceiverSearchUtil:: ", ex);
        }
        return null;
    }

    /**
     * Cancels the current search without reporting a result. It drops any queued search request
     * and interrupts the timer so it never posts its own stop. It then posts a stop flagged "stop"
     * so the worker skips WHAT_SEARCHING_DONE.
     */
    public void removeSearchHandlerAllMessages() {
        if (mSearchHandler != null)
            mSearchHandler.removeMessages(WHAT_SEARCHING);
        if (mStopDiscoverThread != null)
            mStopDiscoverThread.interrupt();
        if (mDeviceHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("stop", true); //inhibit to send WHAT_SEARCHING_DONE message
            Message msg = mDeviceHandler.obtainMessage(WHAT_STOP_DEVICE_DISCOVER);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Replaces mContext with the caller's context, which the progress dialog and error boxes use
     * later. It removes any queued WHAT_SEARCHING first, so repeated taps collapse into one search
     * request.
     */
    public void goSearchReceiver(Context mContext) {
        this.mContext = mContext;
        mSearchHandler.removeMessages(WHAT_SEARCHING);
        mSearchHandler.obtainMessage(WHAT_SEARCHING).sendToTarget();
    }

    /**
     * Queues a search without removing earlier pending requests and without changing mContext.
     */
    public void goSearchReceiverWithoutBlock() {
        mSearchHandler.obtainMessage(WHAT_SEARCHING).sendToTarget();
    }

    /**
     * Created at field initialization, so it is bound to the thread that constructs the instance.
     * Every listener callback and dialog action of a search goes through it.
     */
    private Handler mSearchHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SEARCHING:
                    Log.i("AWSENDER", "ReceiverUtil::handleMessage WHAT_SEARCHING");
                    // Only forwards the request; the lists are cleared and discovery is started on
                    // the worker thread.
                    mDeviceHandler.sendEmptyMessage(WHAT_DEVICE_DISCOVER);
                    break;

                case WHAT_SEARCHING_DONE:
                    Log.i("AWSENDER", "ReceiverUtil::handleMessage WHAT_SEARCHING_DONE");
                    // Listeners get a copy of the list, taken under the instance lock.
                    if (onSearchDoneListener != null) {
                        onSearchDoneListener.onSearchDone(getDeviceItems());
                    }
                    break;
                case WHAT_ADD_RECEIVER_DONE:
                    Log.i("AWSENDER", "ReceiverUtil::handleMessage WHAT_ADD_RECEIVER_DONE");
                    if (onSearchDoneListener != null) {
                        onSearchDoneListener.onAddReceiverDone(getDeviceItems());
                    }
                    break;
                // Builds the progress dialog once with mContext and re-shows that same dialog
                // later, even if mContext has changed since.
                case WHAT_SHOW_PROGRESS_DIALOG:
                    if (pd == null)
                        pd = ProgressDialog.show(mContext, mContext.getString(R.string.STR_IDX_PLEASE_WAIT), mContext.getString(R.string.STR_IDX_LOADING));
                    else
                        pd.show();
                    break;
                case WHAT_HIDE_PROGRESS_DIALOG:
                    if (pd != null)
                        pd.dismiss();
                    break;
            }
        }
    };

    /**
     * Ignores positions past the end of the list. A receiver that came from an announcement, or
     * whose SSID contains MOPGlobal.CLICK_SHARE_APP_NAME, is logged in directly on a background
     * thread. Any other receiver is passed to onLoginListener.onLogin so a code can be asked for.
     */
    public synchronized void goLogin(int position, Context context) {
        if (position < mDevice_items.size()) {
            final ReceiverHolder receiverHolder = mDevice_items.get(position);

            if (receiverHolder != null) {
                // Entries added from the favorites table have a null announce, so they reach this
                // path only through the SSID check.
                if (receiverHolder.getDevAnnounce() != null
                        || receiverHolder.getSSID().toLowerCase().contains(MOPGlobal.CLICK_SHARE_APP_NAME)){
                    // Marks the attempt as automatic, so loginWPSException asks for a passcode
                    // directly instead of showing an error box first.
                    isAutoConnected = true;
                    // This local dialog hides the field pd; the finally block dismisses only this
                    // one.
                    final ProgressDialog pd = ProgressDialog.show(mContext, mContext.getString(R.string.STR_IDX_PLEASE_WAIT), mContext.getString(R.string.STR_IDX_LOADING));
                    new Thread() {
                        public void run() {
                            try {
                                InetAddress addr;
                                String targetIP = receiverHolder.getIP();
                                mDeviceSSID = receiverHolder.getSSID();
                                addr = InetAddress.getByName(targetIP);
                                // Uses an empty password. A rejection reaches loginWPSException,
                                // which can prompt for the code.
                                wpsLogin(addr, getLoginName(), "");
                                if (onDismissListener != null)
                                    onDismissListener.onDismiss();
                            } catch (UnknownHostException e) {
                                MOPGlobal.MessageBox(mContext, mContext.getString(R.string.STR_IDX_ERROR), mContext.getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN), 0, true, null, false);
                            } catch (WPSException e) {
                                e.printStackTrace();
                                try {
                                    // Reports with an empty login code, so the reject message is
                                    // built with an empty code.
                                    loginWPSException(mContext, e, getLoginName(), "", receiverHolder.getIP());
                                } catch (Exception ex) {
                                    Log.w("AWSENDER", "ReceiverSearchUtil::goLogin " + e);
                                }
                            }finally {
                                if (pd != null) {
                                    pd.dismiss();
                                }
                            }
                        }
                    }.start();
                }
                else {
                    if(onLoginListener != null)
                        onLoginListener.onLogin(receiverHolder.getIP(),getLoginName());
                }
            }
        }
    }

    /**
     * Turns a login failure into UI feedback. The error code that selects the login-reject message
     * leads to the passcode prompt: directly on the UI thread for automatic logins, otherwise from
     * the error box button. Every other code shows a generic error box. Exceptions raised while
     * doing this are swallowed.
     */
    public void loginWPSException(final Context context, final WPSException e, String loginName, String loginCode, String ip) {
        mErrorCode = ERROR_LOGIN_FAIL;
        String strError = null;
        // The error code is recorded even when no context is given to show anything.
        if(context == null){
            return;
        }

        try {
            Log.e("AWSENDER", "ReceiverSearchUtil::loginWPSException errorcode = " + e.getErrorCode());
            e.printStackTrace();
            // Other failures fall back to a bare "Error" when both name and code are empty, and to
            // a login-error title otherwise.
            if(e.getErrorCode() == -6528301) {
                strError = context.getString(R.string.STR_IDX_ERROR_LOGINREJECT1) + loginCode + " " + context.getString(R.string.STR_IDX_ERROR_LOGINREJECT2);
            } else if(loginName.length() <= 0 && loginCode.length() <=0){
                strError = "Error";
            }else{
                strError = context.getString(R.string.STR_IDX_LOGIN) + context.getString(R.string.STR_IDX_ERROR);
            }

            // Casts mContext, not the context argument, to MainActivity to reach the UI thread.
            if(isAutoConnected && (e.getErrorCode() == -6528301)) {
                ((MainActivity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(onLoginListener != null)
                            onLoginListener.showPassCode();
                    }
                });
            } else {
                String title = context.getString(R.string.STR_IDX_ERROR);
                // The button handler checks the code again, so only the reject case goes on to
                // open the passcode prompt.
                MOPGlobal.MessageBox(context, title, strError, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(e.getErrorCode() == -6528301) {
                            if(onLoginListener != null)
                                onLoginListener.showPassCode();
                        }
                    }
                });
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Logs out of any current session first, because the client handles one receiver at a time. A
     * non-negative result counts as success and is recorded in the table; a negative one clears
     * mDeviceSSID. A WPSException from Login goes to the caller.
     */
    public int wpsLogin(InetAddress addr, String loginName, String password) throws WPSException {
        int errcode = 0;
        if (mWpsClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) {
            mWpsClient.Logout();
        }
        errcode = mWpsClient.Login(addr, loginName, password, CONNECTION_TIMEOUT);
        if (errcode >= 0) {
            updateReceiverDataInDB();
        } else {
            mDeviceSSID = "";
        }

        return errcode;
    }

    private void queryOrderReceiver(){
        sortDeviceItems();
    }


    /**
     * Makes sure the connected receiver is in the list, because a search clears the list even
     * while a session is open. It runs after discovery stops.
     */
    public synchronized void addConnectToDeviceItems() {
        if (mWpsClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) {
            boolean isExit = false;
            for(ReceiverHolder rh: mDevice_items){
                if(rh.getIP().equals(mWpsClient.deviceIP)){
                    if(!rh.isExits()){
                        rh.setExits(true);
                    }
                    // Copies the SSID from the list only when the client has none, then tells
                    // listeners so the connected-device display can refresh.
                    if(mWpsClient.deviceSSID.isEmpty() && ! rh.getSSID().isEmpty()){
                        if(!mWpsClient.deviceSSID.equals(rh.getSSID())){
                            mWpsClient.deviceSSID = rh.getSSID();
                            if (onSearchDoneListener != null) {
                                onSearchDoneListener.updateConnectDevice();
                            }
                        }
                    }
                    isExit = true;
                    break;
                }
            }

            // A connected receiver missing from the list is added through addDevice. That only
            // queues an add message, so the entry appears after this method returns.
            if(!isExit){
                BaseStationProperty devInfo = mWpsClient.getBaseStationProperty();
                addDevice(devInfo);
            }
        }
    }

    /**
     * Puts every favorite table row into the list as a not-present entry with no announce, unless
     * a listed entry already matches both its IP and its SSID.
     */
    private synchronized void addFavoriteToDeviceItems() {
        if (m_ReceiverDB != null) {
            Cursor c = m_ReceiverDB.rawQuery("select * from ReceiverDecvice where favorite = 1", null);
            if (c.moveToFirst()) {
                do {
                    // Columns are read by position from select *: 0 as IP, 1 as SSID, 5 as
                    // hostname. This depends on the table's column order.
                    String favoriteSsid = c.getString(1);
                    String favoriteIp = c.getString(0);
                    String hostname = (c.getString(5) == null) ? "" : c.getString(5);
                    boolean visibility = false;
                    for (int i = 0; i < mDevice_items.size(); i++) {
                        String ssid = mDevice_items.get(i).getSSID();
                        // Single quotes are removed from the listed SSID before the comparison;
                        // the stored favorite SSID is compared as it is.
                        if(ssid.contains("'")){
                           ssid = mDevice_items.get(i).getSSID().replace("'","");
                        }
                        if (favoriteSsid.equals(ssid) && favoriteIp.equals(mDevice_items.get(i).getIP())) {
                            visibility = true;
                            break;
                        }
                    }
                    Log.d("AWSENDER", "ReceiverSearchUtil::addFavoriteToDeviceItems " + favoriteIp + " " + favoriteSsid +
                            " " + hostname + " " + visibility);
                    //add the item if it's marked as favorite but not in the list
                    ReceiverHolder di = null;
                    if (!visibility) {
                        di = new ReceiverHolder(mContext, favoriteIp, favoriteSsid, hostname, false, null, m_ReceiverDB);
                        mDevice_items.add(di);
                    }
                } while (c.moveToNext());
            }
            if (c != null)
                c.close();
        }
    }

    /**
     * Sorts in place under the lock and returns a copy. The order is: the connected receiver
     * (while a session is open), then favorites, with present ones before absent ones and then by
     * hostname. After them come present receivers, by login count descending, then last login time
     * descending, then hostname. Absent non-favorites come last, in their existing relative order.
     */
    public synchronized ArrayList<ReceiverHolder> sortDeviceItems(){
        Collections.sort(mDevice_items, new Comparator<ReceiverHolder>() {
            public int compare(ReceiverHolder lhs, ReceiverHolder rhs) {
                // When disconnected, these checks are skipped, so the connected IP gets no
                // priority.
                if(mWpsClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) {
                    if (lhs.getIP().equals(mWpsClient.deviceIP) && !rhs.getIP().equals(mWpsClient.deviceIP)) {
                        return -1;
                    }
                    if (!lhs.getIP().equals(mWpsClient.deviceIP) && rhs.getIP().equals(mWpsClient.deviceIP)) {
                        return 1;
                    }
                }

                // Favorites compare only on presence and hostname; login counts are ignored for
                // them.
                if (lhs.isFavorite() && rhs.isFavorite()) {
                    if (lhs.isExits() && !rhs.isExits())
                        return -1;
                    if (!lhs.isExits() && rhs.isExits())
                        return 1;
                    int v = lhs.getHostname().compareTo(rhs.getHostname());
                    return (v > 0) ? 1 : (v < 0) ? -1 : 0;
                }
                if (lhs.isFavorite() && !rhs.isFavorite()) {
                    return -1;
                }
                if (!lhs.isFavorite() && rhs.isFavorite()) {
                    return 1;
                }
                if (lhs.isExits() && !rhs.isExits()) {
                    return -1;
                }
                if (!lhs.isExits() && rhs.isExits()) {
                    return 1;
                }
                // Returning 0 here means two absent non-favorites are never ordered by hostname.
                // Collections.sort is stable, so they keep their insertion order.
                if (!lhs.isExits() && !rhs.isExits()) {
                    return 0;
                }
                // Example: counts of 5 and 3 put the count-5 receiver first. With equal counts,
                // the later last-login time goes first. With both equal, the hostname decides.
                if (lhs.isExits() && rhs.isExits()) {
                    if (lhs.getCount() > rhs.getCount())
                        return -1;
                    if (lhs.getCount() < rhs.getCount())
                        return 1;
                    if (lhs.getLastLoginTime() > rhs.getLastLoginTime())
                        return -1;
                    if (lhs.getLastLoginTime() < rhs.getLastLoginTime())
                        return 1;
                }


                int v = lhs.getHostname().compareTo(rhs.getHostname());
                return (v > 0) ? 1 : (v < 0) ? -1 : 0;
            }
        });
        return new ArrayList<ReceiverHolder>(mDevice_items);
    }

    /**
     * Prefers the login-code field's window token, then the IP field's; it returns null when
     * neither field has been set.
     */
    public IBinder getEditTextwindowToken() {
        if (m_etLoginCode != null) {
            return m_etLoginCode.getWindowToken();
        } else if (m_etLoginIP != null) {
            return m_etLoginIP.getWindowToken();
        } else {
            return null;
        }
    }

    /**
     * Logs in to an address or host name the user typed, on a background thread. The progress
     * dialog is shown and hidden through mSearchHandler, so both happen on the handler's thread.
     */
    public void loginByInputIp( final String ip, final String logincode, final Context context) {
        Log.i("AWSENDER", "ReceiverSearchUtil:: loginByInputIp ip=" + ip);
        final String targetIP = ip;
        mSearchHandler.obtainMessage(WHAT_SHOW_PROGRESS_DIALOG).sendToTarget();
        Thread t = new Thread() {
            public void run() {
                String hostname = targetIP;
                try {
                    // A bare name such as "rx1" is neither an IPv4 literal nor dotted, so it
                    // becomes "rx1.office.lan" when LOCAL_DOMAIN is "office.lan".
                    if ((!InetAddressUtils.isIPv4Address(hostname)) && (hostname.indexOf(".") == -1)) {
                        hostname = hostname + "." + MOPGlobal.LOCAL_DOMAIN;
                        Log.i("AWSENDER", "ReceiverSearchUtil:: input FQDN = " + hostname);
                    }
                    InetAddress addr = InetAddress.getByName(hostname);
                    String ip = addr.getHostAddress();
                    mDeviceSSID ="";
                    // The resolved address is compared with the client's current receiver, so
                    // typing the connected receiver only shows a warning and does not log in
                    // again.
                    if(mWpsClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED && mWpsClient.deviceIP.equals(ip)){
                        MOPGlobal.MessageBox(context, context.getString(R.string.STR_IDX_WARNING), context.getString(R.string.STR_IDX_ALREADY_CONNECTED), 0, true, null, false);
                    } else {
                        wpsLogin(addr, getLoginName(), logincode);
                    }
                    if(onDismissListener != null)
                        onDismissListener.onDismiss();
                } catch (UnknownHostException e) {
                    MOPGlobal.MessageBox(context, context.getString(R.string.STR_IDX_ERROR), context.getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN), 0, true, null, false);
                } catch (WPSException e) {
                    e.printStackTrace();
                    try {
                        loginWPSException(context, e, getLoginName(), logincode, hostname);
                    } catch (Exception ex) {
                        Log.w("AWSENDER", "ReceiverSearchUtil::goLogin " + e);
                    }
                } finally {
                    mSearchHandler.obtainMessage(WHAT_HIDE_PROGRESS_DIALOG).sendToTarget();
                }
            }
        };
        t.start();
    }

    /*m_ReceiverDB api*/


    public void updateReceiverDataInDB(){
        // Records a successful login for the client's current IP and SSID. An existing row gets
        // its counter incremented (4 becomes 5), its last login time set to now and its hostname
        // refreshed. A missing row is inserted as a non-favorite with counter 1. Errors are only
        // logged, and the cursor is always closed.
        Cursor c =null;
        try{
            c = get(new String[]{"ssid", "ip", "counter", "hostname"}, mWpsClient.deviceIP, mWpsClient.deviceSSID);
            if(c.getCount() != 0 && c!=null) {
                c.moveToFirst();
                int count = c.getInt(2);
                ContentValues values = new ContentValues();
                values.put("counter", count + 1);
                values.put("last", System.currentTimeMillis());
                values.put("hostname", mWpsClient.deviceHostname);
                update(values, mWpsClient.deviceIP, mWpsClient.deviceSSID);
            } else {
                insert(mWpsClient.deviceIP, mWpsClient.deviceSSID, 0, System.currentTimeMillis(), 1, mWpsClient.deviceHostname);
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e("AWSENDER", "Login::updateReceiverDataInDB " + e);
        }finally{
            if(c!=null)
                c.close();
        }
    }

    /**
     * Returns a distinct query on ReceiverDecvice matching both IP and SSID, already moved to its
     * first row. String.valueOf turns a null argument into the text "null".
     */
    public Cursor get(String[] columns, String ip, String ssid) throws SQLException {
        Cursor result = null;
        // ip and ssid are bound as arguments so quotes in an SSID cannot alter the query
        String where = "ip = ? and ssid = ?";
        String[] whereArgs = new String[]{String.valueOf(ip), String.valueOf(ssid)};
        // Uses the shared MOPGlobal database, not the m_ReceiverDB given to the constructor.
        result = MOPGlobal.m_ReceiverDB.query(true, "ReceiverDecvice", columns, where, whereArgs, null, null, null, null);

        if (result != null) {
            result.moveToFirst();

        }
        return result;
    }

    /**
     * Adds one row with all six fields. It does not check whether the same IP and SSID are already
     * stored.
     */
    public void insert(String ip, String ssid, int favorite, long last, int count, String hostname) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("ip", ip);
        initialValues.put("ssid", ssid);
        initialValues.put("favorite", favorite);
        initialValues.put("last", last);
        initialValues.put("counter", count);
        initialValues.put("hostname", hostname);

        MOPGlobal.m_ReceiverDB.insert("ReceiverDecvice", null, initialValues);

    }

    /**
     * Changes every row matching both IP and SSID, and logs whether any row was changed.
     */
    public void update(ContentValues values, String ip, String ssid) {
        int updateCount = 0;
        String where = "ip = ? and ssid = ?";
        String[] whereArgs = new String[]{String.valueOf(ip), String.valueOf(ssid)};
        updateCount = MOPGlobal.m_ReceiverDB.update("ReceiverDecvice", values, where, whereArgs);
        if (updateCount > 0)
            Log.i("AWSENDER", "DeviceListAdapter:: update data success");
        else
            Log.e("AWSENDER", "DeviceListAdapter:: update data fail");
    }

    /**
     * Implemented by the UI. onLogin receives the IP and the login name (the parameter named
     * ssid), and showPassCode opens the passcode prompt.
     */
    public interface OnLoginListener {
        public void onLogin(String ip, String ssid);
        public void showPassCode();
    }

    public interface OnDismissListener {
        public void onDismiss();
    }

    /**
     * onSearchDone and onAddReceiverDone receive list snapshots on mSearchHandler's thread;
     * updateConnectDevice is called from the worker thread. The listener is also passed to the WPS
     * client's DeviceDiscover.
     */
    public interface OnSearchDoneListener {
        public void onSearchDone(ArrayList<ReceiverHolder> deviceList);
        public void onSearch(BaseStationProperty bs);
        public void onAddReceiverDone(ArrayList<ReceiverHolder> deviceList);
        public void updateConnectDevice();
    }

    /**
     * Holds the SSID of the last receiver a login was started for. A typed-address login clears
     * it, and so does any failed wpsLogin.
     */
    public String getDeviceSSID() {
        return mDeviceSSID;
    }

    /**
     * Called from the main thread by mDNS results and from the worker by addConnectToDeviceItems;
     * the lock keeps the vector append and the index increment together.
     */
    public synchronized void addDevice(BaseStationProperty bs) {
        String strReceiverIP = bs.IpAddress;
        String strSSID = bs.strWiFiSSID;
        String strHostname = bs.strHostName;
        Log.d("AWSENDER", "ReceiverSearchUtil::addReceiver " + strReceiverIP + " " + strSSID + " " + strHostname);
        //Prepare temp devices array
        mVecDevAnnounce.add(bs);
        // Posts only plain fields plus the index. The worker reads the full property back from
        // mVecDevAnnounce by that index, so a later clear of the vector can break the lookup.
        Message msg = mDeviceHandler.obtainMessage(WHAT_ADD_DEVICE);
        Bundle bundle = new Bundle();
        // Example: the third add after a reset carries index 2, which is the position where this
        // call appended bs.
        bundle.putInt("index", mTempDeviceIndex++);
        bundle.putString("ip", strReceiverIP);
        bundle.putString("ssid", strSSID);
        bundle.putString("hostname", strHostname);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Runs on the worker thread and merges one announced receiver into mDevice_items. Any missing
     * IP, SSID or hostname drops it.
     */
    private void addReceiverHolder(String strReceiverIP, String strSSID, String strHostname, int index) {
        Log.d("AWSENDER", "ReceiverSearchUtil::addReceiverHolder ip = " + strReceiverIP + ", ssid = " + strSSID + ", hostname = " + strHostname);
        if (strReceiverIP != null && strSSID != null && strHostname != null) {
            // Only the first receiver seen while LOCAL_DOMAIN is empty triggers the reverse lookup
            // that fills it.
            if (MOPGlobal.LOCAL_DOMAIN.isEmpty()) getDomainName(strReceiverIP);
            // The reverse lookup above stays outside the lock, so main-thread readers don't wait
            // on it.
            synchronized (this) {
                boolean isExit = false;
                for(int i = 0; i < mDevice_items.size(); i++){
                    if(strReceiverIP.equals(mDevice_items.get(i).getIP())) {
                        String ssid = mDevice_items.get(i).getSSID();
                        if (ssid.contains("'")) {
                            ssid = mDevice_items.get(i).getSSID().replace("'", "");
                        }
                        // A listed entry counts as the same receiver when its IP matches and
                        // either its quote-stripped SSID or its hostname matches. The entry is
                        // then marked present and takes the announced hostname.
                        if (strSSID.equals(ssid) || strHostname.equals(mDevice_items.get(i).getHostname())) {
                            // Only favorites have their changed hostname written back. The row is
                            // found by the announced SSID, so a row stored under a different SSID
                            // is not changed.
                            if (!strHostname.equals(mDevice_items.get(i).getHostname()) &&
                                    mDevice_items.get(i).isFavorite()) {
                                ContentValues values = new ContentValues();
                                values.put("hostname", strHostname);
                                update(values, strReceiverIP, strSSID);
                            }
                            mDevice_items.get(i).setExits(true);
                            mDevice_items.get(i).setHostname(strHostname);
                            isExit = true;
                            break;
                        }
                    }
                }
                if(!isExit){
                    // When MOPGlobal.isWiviaApp is set, a new receiver is dropped unless its SSID
                    // contains "wivia" or its vendor ID equals MOPGlobal.WIVIA_VENDOR_ID.
                    if (MOPGlobal.isWiviaApp) {
                        if (mVecDevAnnounce.get(index) != null && !mVecDevAnnounce.get(index).strWiFiSSID.toLowerCase().contains("wivia") &&
                                mVecDevAnnounce.get(index).nVendorId != MOPGlobal.WIVIA_VENDOR_ID)
                            return;
                    } else if (Boolean.valueOf(false)) {
                        if (mVecDevAnnounce.get(index) != null && mVecDevAnnounce.get(index).nVendorId != 536870912)
                            return;
                    }

                    // New receivers are added as present and keep their announce, which goLogin
                    // uses to choose a direct login.
                    ReceiverHolder devIt = new ReceiverHolder(mContext, strReceiverIP, strSSID, strHostname, true, mVecDevAnnounce.get(index), m_ReceiverDB);
                    mDevice_items.add(devIt);
                }
            }
        }
    }

    /**
     * Runs the looper that all list changes and discovery start and stop go through, one message
     * at a time.
     */
    private class DeviceHandlerThread extends Thread {
        /**
         * Quitting the looper makes Looper.loop return, which ends this thread.
         */
        public void quit() {
            if (mDeviceHandler != null)
                mDeviceHandler.getLooper().quit();
        }

        @Override
        public void run() {
            // Must come before the Handler is created so it binds to this thread's Looper and not
            // the main one.
            Looper.prepare();

            mDeviceHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    boolean isStop = false;
                    Bundle data = msg.getData();
                    switch (msg.what) {
                        case WHAT_DEVICE_DISCOVER: {
                            Log.i("AWSENDER", "DeviceHandlerThread: WHAT_DEVICE_DISCOVER");
                            // The reset is done under the instance lock so main-thread readers
                            // never see the lists half cleared.
                            synchronized (ReceiverSearchUtil.this) {
                                mTempDeviceIndex = 0;
                                mVecDevAnnounce.clear();
                                mDevice_items.clear();
                            }
                            // Favorites are added before discovery starts, so announced receivers
                            // merge into those entries and do not create duplicates.
                            addFavoriteToDeviceItems();
                            Log.i("AWSENDER", "DeviceDiscover: " + mWpsClient.DeviceDiscover(onSearchDoneListener));
                            discoverServices();
                            // Interrupting the previous timer keeps an older search from ending
                            // this one early; only the newest timer posts a stop.
                            if (mStopDiscoverThread != null)
                                mStopDiscoverThread.interrupt();
                            mStopDiscoverThread = new StopDiscoverThread();
                            mStopDiscoverThread.start();
                            break;
                        }
                        case WHAT_STOP_DEVICE_DISCOVER: {
                            Log.i("AWSENDER", "DeviceHandlerThread: WHAT_STOP_DEVICE_DISCOVER");
                            Log.i("AWSENDER", "StopDiscovery: " + mWpsClient.StopDiscovery());
                            stopDiscovery();
                            addConnectToDeviceItems();
                            // Timer-driven stops carry no data and report WHAT_SEARCHING_DONE.
                            // Cancellations from removeSearchHandlerAllMessages set "stop" and
                            // skip it.
                            if (data != null)
                                isStop = data.getBoolean("stop");
                            if (!isStop) {
                                Log.i("AWSENDER", "DeviceHandlerThread: Send search done");
                                mSearchHandler.sendEmptyMessage(WHAT_SEARCHING_DONE);
                            }
                            else {
                                Log.i("AWSENDER", "DeviceHandlerThread: Not send search done");
                            }
                            break;
                        }
                        case WHAT_ADD_DEVICE: {
                            Log.i("AWSENDER", "DeviceHandlerThread: WHAT_ADD_DEVICE");
                            if (data != null) {
                                try {
                                    int index = data.getInt("index");
                                    String ip = data.getString("ip");
                                    String ssid = data.getString("ssid");
                                    String hostname = data.getString("hostname");
                                    addReceiverHolder(ip, ssid, hostname, index);
                                    // Re-sorts after every add, and only when a receiver table is
                                    // present.
                                    if (m_ReceiverDB != null)
                                        queryOrderReceiver();
                                    mSearchHandler.sendEmptyMessage(WHAT_ADD_RECEIVER_DONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any failure while merging throws away the whole result set
                                    // and resets the index, so later add messages from the same
                                    // search can no longer find their announcements.
                                    synchronized (ReceiverSearchUtil.this) {
                                        mTempDeviceIndex = 0;
                                        mDevice_items.clear();
                                        mVecDevAnnounce.clear();
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            };

            Looper.loop();
        }
    }

    /**
     * One-shot timer for a search. It posts the stop message after DEVICE_DISCOVER_TIMEOUT, unless
     * it is interrupted while sleeping.
     */
    private class StopDiscoverThread extends Thread {
        public void run() {
            try {
                // An interrupt during this sleep skips the stop message entirely. This is how a
                // newer search or a cancellation replaces this timer.
                TimeUnit.MILLISECONDS.sleep(DEVICE_DISCOVER_TIMEOUT);
                Log.i("AWSENDER", "StopDiscoverThread: Send search done");
                mDeviceHandler.sendEmptyMessage(WHAT_STOP_DEVICE_DISCOVER);
            } catch (InterruptedException e) {
                Log.w("AWSENDER", "StopDiscoverThread: InterruptedException = " + e);
                e.printStackTrace();
            }
        }

    }
}
