/*
 * Runs the presenter's single screen. It wires the action bar, footer bar, shortcut strip and
 * split-layout dialog to whichever fragment sits in detailLayout. It takes every WPS connection
 * event from the shared WPSClientAdapter and passes it on, in priority order, to the current
 * fragment, the one registered WPS listener or the mirroring view model. It also drives optional
 * BLE receiver scanning through permission and Bluetooth-enable requests, and media-projection
 * screen capture, which live in static MOPGlobal fields. onCreate builds the capture and
 * receiver-info objects. Most handlers also read fields that only initEnvironment sets (settings,
 * presenter manager, bars, adapter), so initEnvironment must run before them.
 */
package com.telverel.mirrorop.presenter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telverel.actionbar.ActionBarAbs;
import com.telverel.actionbar.ActionBarContext;
import com.telverel.actionbar.HorizontalListView;
import com.telverel.actionbar.ShortcutListMenuAdapter;
import com.telverel.annotation.IAnnotation;
import com.telverel.annotation.MyPaintingView;
import com.telverel.annotation.PaletteConfig;
import com.telverel.bluetooth.BLECentral2;
import com.telverel.bluetooth.BLEScanService;
import com.telverel.file.PhotoViewerInterface;
import com.telverel.footerbar.FooterBarBase;
import com.telverel.footerbar.FooterBarContext;
import com.telverel.mirrorop2sdk.util.BaseStationCapability;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.receiversearch.ReceiverSearchUtil;
import com.telverel.screenmirroring.ScreenMirroringThread;
import com.telverel.screenmirroring.ScreenMirroringViewerFragment;
import com.telverel.screenmirroring.mvvm.AudioCapModel;
import com.telverel.screenmirroring.mvvm.GeneralAudioCap;
import com.telverel.screenmirroring.mvvm.ImageCapModel;
import com.telverel.screenmirroring.mvvm.MediaPjScreenCap;
import com.telverel.screenmirroring.mvvm.MirroringViewModel;
import com.telverel.screenmirroring.wps.OnOrientationChangedListener;
import com.telverel.screenmirroring.wps.ScreenCap;
import com.telverel.screenmirroring.wps.Tools;
import com.telverel.screenmirroring.wps.WPSGlobal;
import com.telverel.service.NotificationService;
import com.telverel.setting.SettingFragment;
import com.telverel.splitdialog.ABSLayoutDialog;
import com.telverel.splitdialog.LayoutDialogContext;
import com.telverel.util.WPSException;
import com.telverel.wificonnector.AccessPointAdapter;
import com.telverel.wificonnector.AccessPointConnector;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSInterface;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;

import java.io.File;
import java.io.FileFilter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * As a WPSListener, this activity is the adapter's single event target, which is why each WPS
 * callback below fans out to other listeners itself. As a back-stack listener it only logs
 * changes.
 */
public class MainActivity extends AppCompatActivity implements WPSListener, FragmentManager.OnBackStackChangedListener {
    /**
     * Shared connection adapter, set in initEnvironment. Its getStatus result (disconnected,
     * stopped, or anything else meaning sending) picks the branch in nearly every handler below.
     */
    protected WPSClientAdapter mWpsClientAdapter = null;
    private BluetoothAdapter mBLEAdapter = null;

    String TAG = "AWSENDER";

    /**
     * Static handle to the live instance. onCreate sets it before building objects that receive
     * it, and onDestroy clears it.
     */
    private static MainActivity mActivity = null;
    /**
     * Cleared by each play click, play long click and started play. onStartPlayImageDone sets it
     * on the first success, so setLicenseTimer runs once per play cycle instead of on every
     * repeated success callback.
     */
    private boolean mEnableLicenseTimer;

    /**
     * Returns null before onCreate and after onDestroy; both branches return the current value of
     * mActivity, so callers must handle null.
     */
    public static MainActivity getActivity() {
        if (mActivity != null) {
            return mActivity;
        } else
            return null;
    }


    private ImageView mImgViewFunctionPre = null;
    private ImageView mImgViewFunctionNext = null;

    private ActionBarContext mActionBarContext = null;
    private FooterBarContext mFooterBarContext = null;
    private PresenterManager mPresenterManager = null;
    /**
     * Default shared preferences and one editor, both null until initEnvironment. Every pref write
     * in this class goes through the same editor followed by commit.
     */
    public SharedPreferences mSettings = null;
    public SharedPreferences.Editor mEditor = null;
    /**
     * Consulted by onKeyDown before default back handling; only one listener is held and setting a
     * new one replaces the old.
     */
    protected OnBackKeyPressListener mOnBackKeyPressedListener = null;


    private HorizontalListView mShortcutMenu;

    protected FrameLayout mShortcutLayout;
    private LayoutDialogContext mLayoutDiloagContext = null;
    private AlertDialog mCompositionFullDialog, mConferenceModeDialog;
    private ReceiverSearchUtil mReceiverSearchUtil = null;
    protected Intent serviceIntent = null;
    protected Intent mTempSaveIntent = null;
    public com.telverel.wifidocutil.TypeSetting mTypeSetting;
    /**
     * onCreate clears it and onSaveInstanceState sets it, so onDestroy can tell whether the system
     * saved state since the last creation.
     */
    public Bundle mSaveBundle = null;
    /**
     * Argument bundle shared by the viewer and cloud fragments. setAttachFileData replaces it and
     * startToNextFragmentByAttachmentFile adds path keys to it; keys already present are
     * overwritten, not cleared.
     */
    private Bundle mAttachFileData = new Bundle();
    private AccessPointAdapter mAccessPointAdapter = null;
    AlertDialog.Builder mReceiverDetectedDialog = null;
    /**
     * Holds the SSID a BLE-triggered login used. The login thread sets it before logging in, and
     * onLoginDone reads it to report the outcome and then resets it to empty.
     */
    String mReceiverSSIDByBLE = "";
    private PackageInfo pInfo;
    /**
     * Progress dialog, built lazily by the show message and set back to null by the hide message.
     */
    public ProgressDialog pd = null;

    /**
     * Back-stack depth recorded just before the menu button pops every entry; isRemoveAllFragments
     * reports true until isRemoveAllFragmentsDone has been called that many times.
     */
    private int mRemovingBackStack = 0;

    /**
     * Listeners that get every activity result after this activity's own switch has handled it.
     */
    private ArrayList<ActivityResultListener> mActivityResultListeners = new ArrayList<ActivityResultListener>();

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnBackKeyPressListener {
        boolean onBackKeyPress();
    }

    /**
     * Calls each registered listener in the order of registration with the same request code,
     * result code and intent, whether or not the switch in onActivityResult already handled that
     * code.
     */
    private void performActivityResult(int requestCode, int resultCode, Intent i) {
        for (int idx = 0; idx < mActivityResultListeners.size(); idx++) {
            ActivityResultListener listener = mActivityResultListeners.get(idx);
            listener.onActivityResult(requestCode, resultCode, i);
        }
    }

    /**
     * ArrayList.add keeps duplicates, so a listener registered twice is called twice for each
     * result.
     */
    public synchronized void registerActivityResult(ActivityResultListener listener) {
        mActivityResultListeners.add(listener);
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry; unregistering a listener that
     * was never added does nothing.
     */
    public synchronized void unregisterActivityResult(ActivityResultListener listener) {
        mActivityResultListeners.remove(listener);
    }

    /**
     * Single fallback target for WPS events. Handlers use it only when the fragment in
     * detailLayout is not itself a WPSListener.
     */
    private WPSListener mWPSEventListener = null;

    /**
     * Replaces any listener already held; only one can be registered at a time.
     */
    public synchronized void registerWPSEvent(WPSListener listener) {
        mWPSEventListener = listener;
    }

    /**
     * Empties the slot whatever listener is passed in.
     */
    public synchronized void unregisterWPSEvent(WPSListener listener) {
        mWPSEventListener = null;
    }

    /**
     * Target for MyOrientationListener, which returns false for every direction while this is
     * null.
     */
    private OnOrientationChangedListener mOrientationChangedListener = null;

    public synchronized void registerOrientationChangedEvent(
            OnOrientationChangedListener listener) {
        mOrientationChangedListener = listener;
    }

    public synchronized void unregisterOrientationChangedEvent(
            OnOrientationChangedListener listener) {
        mOrientationChangedListener = null;
    }

    /* UI Thread Event Handler */
    public Handler mHandler = new Handler() {
        // The Handler was created with the no-argument constructor while the activity was being
        // built on the main thread, so these cases run on the UI thread. Worker threads such as
        // the login thread post here rather than touching views directly. Messages are handled in
        // the order they were sent.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SHOW_CONNECTION_CLOSE_INFO:
                    Toast.makeText(getApplication(),
                            R.string.STR_IDX_CONNECTION_CLOSE,
                            Toast.LENGTH_LONG).show();
                    break;
                case WHAT_SHOW_SHORTCUT_LIST_MENU:
                    setShortcutList();
                    break;
                case WHAT_SHOW_TOAST_MESSAGE:
                    // msg.obj must be a String for this case and for the progress-message case
                    // below; any other object fails the cast.
                    String showToatString = (String) msg.obj;
                    Toast.makeText(getApplication(), showToatString, Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_SHOW_PROGRESS_DIALOG:
                    // A dialog that already exists is shown again rather than rebuilt, so repeated
                    // show messages never stack several dialogs.
                    if (pd == null) {
                        pd = new ProgressDialog(MainActivity.this);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setCancelable(false);
                        pd.setMessage(getString(R.string.STR_IDX_LOADING));
                    }
                    pd.show();
                    break;
                // The reference is dropped after dismissing, so the next show builds a new dialog
                // with the default loading text and not the last custom message.
                case WHAT_HIDE_PROGRESS_DIALOG:
                    if (pd != null)
                        pd.dismiss();
                    pd = null;
                    break;
                // Ignored when no dialog exists. Senders therefore post a show message first;
                // because the handler keeps message order, the later text then lands on that
                // dialog.
                case WHAT_SET_PROGRESS_MESSAGE:
                    if (pd != null) {
                        String progressString = (String) msg.obj;
                        pd.setMessage(progressString);
                    }
                    break;
                case WHAT_START_MEDIA_PROJECTION_SERVICE:
                    // arg1 and arg2 carry the capture width and height that
                    // startMediaProjectionService passes to the recorder.
                    int width = msg.arg1;
                    int height = msg.arg2;

                    MainActivity.this.startMediaProjectionService(width, height);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Action-bar clicks: the menu button, the done button (acts as back) and the picker label,
     * which only does something when a picker listener has been set.
     */
    private final View.OnClickListener mActionBarListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            Fragment searchFM = MainActivity.this.getFragmentManager().findFragmentById(R.id.detailLayout);
            switch (id) {

                case R.id.imgbtn_menu: {

                    // With the shortcut pref on, the menu button toggles the shortcut strip. The
                    // strip's list is built through the handler before it becomes visible. With
                    // the pref off, the button clears the whole back stack and opens fragment 3.
                    if (mSettings.getBoolean(getString(R.string.PREF_SETTING_SHORTCUT), false)) {
                        if (mShortcutLayout.getVisibility() == View.GONE) {
                            mHandler.sendEmptyMessage(WHAT_SHOW_SHORTCUT_LIST_MENU);
                            mShortcutLayout.setVisibility(View.VISIBLE);
                        } else {
                            mShortcutLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // Recorded before popping so isRemoveAllFragments already returns true
                        // while the popped fragments are being torn down.
                        mRemovingBackStack = getFragmentManager().getBackStackEntryCount();
                        // popBackStackImmediate runs each pop at once, so the entry count falls on
                        // every pass. A deferred popBackStack would leave the count unchanged
                        // inside this loop and it would never end.
                        while (getFragmentManager().getBackStackEntryCount() > 0) {
                            getFragmentManager().popBackStackImmediate();
                        }
                        // 3 is also the fallback id that getCurrentFragmentID returns on failure.
                        mPresenterManager.showDetailFragment(3, -1, null);
                    }
                    break;
                }
                case R.id.layout_done:
                    MainActivity.this.onBackPressed();
                    break;
                case R.id.picker_label:
                    if(mOnVitaliActionBarListener != null) {
                        mOnVitaliActionBarListener.onPickerClick();
                    }
                    break;
            }
        }
    };

    /**
     * Footer play button, handled in three states. When disconnected, it opens the device list
     * with auto-play armed. When stopped, it starts sending the current split area. Otherwise it
     * stops sending. The fragment acts only when it implements WPSInterface.
     */
    private View.OnClickListener mOnWPSFunctionClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            Fragment currentFM = getFragmentManager().findFragmentById(R.id.detailLayout);
            switch (id) {

                case R.id.play:
                    Log.d(TAG, "MainActivity::onWPSFunctionClick play");
                    mEnableLicenseTimer = false;
                    // The current fragment is told to auto-play, and fragment 20 opens with
                    // isAutoClose set, so a successful connection can go straight into sending.
                    if (mWpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED) {
                        Log.d(TAG, "MainActivity::onWPSFunctionClick show devices list and connect");
                        if (currentFM instanceof WPSInterface) {
                            ((WPSInterface) currentFM).setAutoPlay();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isAutoClose", true);
                        mPresenterManager.showDetailFragment(20, -1, bundle);
                    } else {
                        // STATUS_STOP means connected but not sending. The adapter's start flags
                        // are reset before the fragment starts playing with the split area chosen
                        // in the layout dialog.
                        if (mWpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_STOP) {
                            Log.d(TAG, "MainActivity::onWPSFunctionClick start play image");

                            mWpsClientAdapter.mSenderAdapter.setDeviceReqForStart(false);
                            mWpsClientAdapter.setIsStartSend(false);
                            if (currentFM instanceof WPSInterface) {
                                // Cleared on manual start and stop. onStartPlayImage and
                                // onRequestFullFrame set it to true.
                                MOPGlobal.renewScreenCapFlag = false;
                                ((WPSInterface) currentFM).startPlayImage(mWpsClientAdapter
                                        .getCurrentSplitArea());
                            }
                        } else {
                            Log.d(TAG, "MainActivity::onWPSFunctionClick stop play image");

                            if (currentFM instanceof WPSInterface) {
                                MOPGlobal.renewScreenCapFlag = false;
                                ((WPSInterface) currentFM).stopPlayImage();
                            }
                        }
                    }
                    break;

            }
        }
    };

    /**
     * Long press on play. Returning false while disconnected leaves the event unconsumed, and the
     * platform then performs the normal click on release, which opens the device list.
     */
    private View.OnLongClickListener mOnWPSFunctionLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            int id = view.getId();
            Fragment aFragment = getFragmentManager().findFragmentById(
                    R.id.detailLayout);
            switch (id) {

                case R.id.play:
                    Log.d(TAG, "MainActivity::onWPSFunctionLongClick play");
                    mEnableLicenseTimer = false;
                    if (mWpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED) {
                        return false;
                    } else {
                        if (mWpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_STOP) {

                            // From the stopped state a long press starts with split area 0x00, not
                            // the current split area.
                            mWpsClientAdapter.setIsStartSend(false);
                            if (aFragment instanceof WPSInterface) {
                                ((WPSInterface) aFragment).startPlayImage((byte) 0x00);
                            }
                        } else {
                            // While sending, protocol type 30 receivers only get a layout change
                            // to 0x00 without a restart; others go through the fragment's
                            // long-click start. The toast below is shown in both connected
                            // branches.
                            if (mBaseStationProperty.ProtocolType == 30) {
                                mWpsClientAdapter.mSenderAdapter.mSenderUtil.changeLayout((byte) 0x00);
                            } else if (aFragment instanceof WPSInterface)
                                ((WPSInterface) aFragment).startLongClickPlayImage();
                        }
                    }
                    Toast.makeText(
                            MainActivity.this,
                            getString(R.string.STR_SCREEN_MIRRORING_ACTIVATED),
                            Toast.LENGTH_LONG).show();
                    break;
            }

            return true;
        }

    };

    /**
     * Photo footer actions. Item 1 toggles the slide show and item 2 rotates the picture, both
     * only when the fragment implements PhotoViewerInterface. Returns true for every item id.
     */
    private FooterBarBase.OnFooterBarPhotoFunctionListener mPhotoFunctionsClickListener = new FooterBarBase.OnFooterBarPhotoFunctionListener() {
        public boolean onClick(View aView, int aItemID, long aPosition) {
            Fragment aFragment = MainActivity.this.getFragmentManager()
                    .findFragmentById(R.id.detailLayout);
            switch (aItemID) {
                case 1:
                    Log.d(TAG, "setAnnotationCallBack()::ANNOTATION_SLIDE_SHOW_INDEX");
                    if (aFragment instanceof PhotoViewerInterface) {
                        PhotoViewerInterface pvi = (PhotoViewerInterface) aFragment;
                        if (pvi.isSlideShowMode()) {
                            pvi.stopSlideShow();
                        } else {
                            pvi.startSlideShow();
                        }
                    }
                    break;
                case 2:
                    Log.d(TAG, "setAnnotationCallBack()::ANNOTATION_ROTATE_INDEX");
                    if (aFragment instanceof PhotoViewerInterface)
                        ((PhotoViewerInterface) aFragment).rotatePicture();
                    break;

            }

            return true;
        }
    };

    /**
     * Enters annotation mode. The fragment starts annotating, a running slide show is stopped, and
     * the painting view is restored from PaletteConfig's saved mode, colour and stroke size. Then
     * the footer bar slides away.
     */
    private View.OnClickListener mOnOpenAnnotationModeListener = new View.OnClickListener() {
        public void onClick(View view) {

            Fragment aFragment = getFragmentManager().findFragmentById(
                    R.id.detailLayout);
            PaletteConfig aPaletteConfig = PaletteConfig
                    .getInstance(MainActivity.this);
            MyPaintingView aMyPaintingView = MyPaintingView
                    .getInstance(MainActivity.this);
            if (aFragment instanceof IAnnotation)
                ((IAnnotation) aFragment).startAnnotation();
            if (aFragment instanceof PhotoViewerInterface) {
                PhotoViewerInterface pvi = (PhotoViewerInterface) aFragment;
                if (pvi.isSlideShowMode()) {
                    pvi.stopSlideShow();
                }
            }
            // Modes 0, 1, 3 and 4 each select a pen style. Any other saved value, such as 2,
            // leaves the painting view in whatever mode it already had.
            int aInputMode = aPaletteConfig.getPenOrEraserOrHighlighter();
            int aColor = aPaletteConfig.getColor();
            int aSize = aPaletteConfig.getStrokeSize();
            if (aInputMode == 0) {
                aMyPaintingView.setPenMode();
            } else if (aInputMode == 1) {
                aMyPaintingView.setOnePenMode();
            } else if (aInputMode == 3) {
                aMyPaintingView.setHighLighter();
            } else if (aInputMode == 4) {
                aMyPaintingView.setOnPenHighLighter();
            }

            // Colour and stroke size are reapplied on each entry because the painting view is a
            // shared instance that may still hold settings from earlier use.
            aMyPaintingView.changePenColor(aColor);
            aMyPaintingView.changeStrokeWidth(aSize);
            getPresenterFooterBar().setFooterBarAnimation(AnimationUtils.loadAnimation(MainActivity.this,
                    R.anim.slide_in_top));
            getPresenterFooterBar().setFooterBarVisiblity(View.GONE);
        }
    };

    /**
     * Palette actions: 0 picks the pen type, 3 eraser, 4 clear, 5 save, 6 exit. Other ids do
     * nothing and every case returns false.
     */
    private final PaletteConfig.OnPaletteListener mOnPaletteListener = new PaletteConfig.OnPaletteListener() {

        @Override
        public boolean onClick(View aView, int itemId, int aPenType) {
            MyPaintingView aMyPaintingView = MyPaintingView
                    .getInstance(MainActivity.this);
            Fragment aFragment = MainActivity.this.getFragmentManager()
                    .findFragmentById(R.id.detailLayout);
            // Pen types use the same 0, 1, 3, 4 mapping as annotation entry; an unknown type
            // leaves the mode as it was.
            switch (itemId) {
                case 0:
                    Log.d(TAG, "OnPaletteListener()::PALETTE_PENCIL"
                            + aPenType);
                    if (aPenType == 0) {
                        aMyPaintingView.setPenMode();
                    } else if (aPenType == 1) {
                        aMyPaintingView.setOnePenMode();
                    } else if (aPenType == 3) {
                        aMyPaintingView.setHighLighter();
                    } else if (aPenType == 4) {
                        aMyPaintingView.setOnPenHighLighter();
                    }
                    break;
                case 3:
                    Log.d(TAG, "OnPaletteListener()::PALETTE_ERASER");
                    aMyPaintingView.setEraser();
                    break;
                case 4:
                    Log.d(TAG, "OnPaletteListener()::PALETTE_CLEAR");
                    aMyPaintingView.clearColor(true);
                    break;
                case 5:
                    Log.d(TAG, "OnPaletteListener()::PALETTE_SAVE");
                    if (aFragment instanceof IAnnotation)
                        ((IAnnotation) aFragment).saveAnnotation();
                    break;
                case 6:
                    Log.d(TAG, "OnPaletteListener()::PALETTE_EXIT");
                    // If finishAnnotation throws, the lines that bring the footer bar back are
                    // skipped, so the bar stays hidden after the logged exception.
                    try {
                        if (aFragment instanceof IAnnotation)
                            ((IAnnotation) aFragment).finishAnnotation(true);
                        getPresenterFooterBar().setFooterBarAnimation(
                                AnimationUtils.loadAnimation(MainActivity.this,
                                        R.anim.slide_in_bottom));
                        getPresenterFooterBar().setFooterBarVisiblity(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w("AWSENDER",
                                "ViewerFragment::setExit()" + e);
                    }

                    break;
            }
            return false;
        }

    };

    /**
     * Footer pen and highlighter picker, using the same type-to-mode mapping as the palette;
     * unknown types change nothing.
     */
    private final FooterBarBase.OnPencilAndHighLighterListener mPenAndHighLightListener = new FooterBarBase.OnPencilAndHighLighterListener() {

        @Override
        public boolean onClick(View aView, int aPenType) {
            MyPaintingView aMyPaintingView = MyPaintingView
                    .getInstance(MainActivity.this);

            if (aPenType == 0) {
                aMyPaintingView.setPenMode();
            } else if (aPenType == 1) {
                aMyPaintingView.setOnePenMode();
            } else if (aPenType == 3) {
                aMyPaintingView.setHighLighter();
            } else if (aPenType == 4) {
                aMyPaintingView.setOnPenHighLighter();
            }

            return false;
        }
    };

    /**
     * Stroke actions 1 to 3 are passed straight on as widths 1 to 3. Colour actions pass their own
     * id as the colour value. Any other id is ignored.
     */
    private final FooterBarBase.OnSizeAndColorListener mSizeAndColorListener = new FooterBarBase.OnSizeAndColorListener() {

        @Override
        public boolean onClick(View aView, int actionId) {

            MyPaintingView aMyPaintingView = MyPaintingView
                    .getInstance(MainActivity.this);

            switch (actionId) {
                case 1:
                    aMyPaintingView.changeStrokeWidth(1);
                    break;
                case 2:
                    aMyPaintingView.changeStrokeWidth(2);
                    break;
                case 3:
                    aMyPaintingView.changeStrokeWidth(3);
                    break;
                // The action id itself, for example 1003, is the argument that changePenColor
                // receives.
                case 1001:
                case 1003:
                case 1005:
                    aMyPaintingView.changePenColor(actionId);
                    break;
            }
            return false;
        }
    };


    public PresenterManager getPresenterManager() {
        return mPresenterManager;
    }

    /**
     * Returns null and logs until initEnvironment has built the action-bar context.
     */
    public ActionBarAbs getPresenterActionBar() {
        if (mActionBarContext == null) {
            Log.i("AWSENDER", "MainActivity::getActionBar is null, renew actionbar");
            return null;
        }
        return mActionBarContext.getActionBar();
    }

    /**
     * Dereferences mFooterBarContext without a check, so it must not be called before
     * initEnvironment.
     */
    public FooterBarBase getPresenterFooterBar() {
        return (FooterBarBase) mFooterBarContext.getFooterBar();
    }

    public ViewFlipper getPresenterViwerFlipper() {
        return (ViewFlipper) getPresenterFooterBar().getViwerFlipper();
    }


    /**
     * Any exception here, for example a presenter manager not yet created, yields 3, the same home
     * fragment id the menu button opens.
     */
    public int getCurrentFragmentID() {
        try {
            Fragment aFragment = getFragmentManager().findFragmentById(
                    R.id.detailLayout);
            return getPresenterManager().getCurrentFragmentID(aFragment);
        } catch (Exception e) {
            return 3;
        }
    }

    /**
     * Created in onCreate and held only between onResume and onPause or onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "MainActivity::onCreate");

        // Set first, so objects built below that take mActivity, such as MediaPjScreenCap, get
        // this instance.
        mActivity = this;

        // Reset on each creation so onDestroy only sees a bundle saved during this instance's
        // life.
        mSaveBundle = null;
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point p = new Point();
        // On API 17 and later getRealSize includes system bars; older versions fall back to the
        // deprecated size getters. The width goes into fixResolution's parameter named vertical
        // and the height into horizontal.
        if (Build.VERSION.SDK_INT >= 17) {
            d.getRealSize(p);

            fixResolution(p.x, p.y);
        } else {
            fixResolution(d.getWidth(), d.getHeight());
        }

        // The static flag is only ever set here, so once true on API 21 and later it stays true
        // for the process.
        if (Build.VERSION.SDK_INT >= 21) {
            WPSGlobal.bUseMediaProjection = true;
        }

        // Without media projection no image-capture model exists. inScreenMirroring then returns
        // false and the capture-model checks in the WPS callbacks are skipped.
        if (WPSGlobal.bUseMediaProjection)
            mImageCapModel = new MediaPjScreenCap(mActivity);
        else
            mImageCapModel = null;
        mAudioCapModel = new GeneralAudioCap();

        mBaseStationCapability = new BaseStationCapability();
        mBaseStationProperty = new BaseStationProperty();
        // The view model gets this activity's UI handler, so it can post the messages handled
        // above, including the one that starts media projection.
        mScreenMirroringVM = new MirroringViewModel(this, getHandler(), 4, null, mAudioCapModel);

        // Bright screen lock that also turns the screen on when acquired. It is created here but
        // only acquired in onResume.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "UniversalClient: gained wakeup permission.");

    }

    /**
     * Releasing a wake lock that is not held throws, hence the isHeld guard. The notification
     * service starts while the activity is in the background.
     */
    @Override
    protected void onPause() {
        if(mWakeLock != null && mWakeLock.isHeld()) {
            Log.i(TAG, "MainActivity::release wake lock");
            mWakeLock.release();
        }
        showNotification();
        super.onPause();
    }

    /**
     * Wake locks are reference-counted by default, so the guard keeps repeated resumes from
     * stacking acquisitions that one release in onPause would not undo.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "MainActivity::onResume()");

        if(mWakeLock != null && !mWakeLock.isHeld()) {
            Log.i(TAG, "MainActivity::acquire wake lock");
            mWakeLock.acquire();
        }

        closeNotification();

        super.onResume();
    }

    /**
     * Tears down notification, connection, dialogs, BLE scanning, the view model and the wake
     * lock, then kills the process.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "MainActivity::onDestroy()");
        // System.exit does not return, so when no instance state was saved none of the lines below
        // run in this call.
        if (mSaveBundle == null) {
            System.exit(0);
        }
        closeNotification();
        // Blocks until the logout thread in closeAppAndLogout finishes, so the connection is
        // closed before the process is killed below.
        closeAppAndLogout();

        if (mLayoutDiloagContext.isShown()) {
            mLayoutDiloagContext.dismiss();
        }
        if(pd != null ) {
          pd.dismiss();
        }
        if(MOPGlobal.mBleIntent != null) {
            getActivity().stopService(MOPGlobal.mBleIntent);
        }
        mScreenMirroringVM.shutDown();
        mActivity = null;

        if(mWakeLock != null && mWakeLock.isHeld()) {
            Log.i(TAG, "MainActivity::release wake lock");
            mWakeLock.release();
        }

        super.onDestroy();
        // Ends the process after the superclass teardown, so static MOPGlobal and singleton state
        // does not survive into a later launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Builds the UI-side environment: package info into MOPGlobal, the presenter manager, bars and
     * dialogs with their callbacks, preferences, the WPS adapter, receiver search and BLE.
     * Preferences are loaded before initBLE because it reads them, and the adapter before
     * ReceiverSearchUtil because it is passed in.
     */
    @SuppressWarnings("deprecation")
    protected void initEnvironment(Bundle savedInstanceState) {

        Log.i(TAG, "MainActivity::initenvironment");

        // Large heap class, used only in the log banner below.
        int appHeapSize = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mAccessPointAdapter = AccessPointConnector.getInstance(this);
        mTypeSetting = new com.telverel.wifidocutil.TypeSetting(this);
        // Core count from the sysfs listing; getNumCores falls back to 1 on any failure.
        MOPGlobal.coreNum = getNumCores();
        MOPGlobal.VERSION_NAME = pInfo.versionName;
        MOPGlobal.VERSION_CODE = pInfo.versionCode;
        MOPGlobal.lastUpdateTime = pInfo.lastUpdateTime;
        MOPGlobal.firstInstallTime = pInfo.firstInstallTime;
        // These deprecated getters report the usable area without system bars, so the values can
        // differ from the real size used in onCreate.
        Display display = this.getWindowManager().getDefaultDisplay();
        MOPGlobal.AWIND_SCREEN_HEIGHT = display.getHeight();
        MOPGlobal.AWIND_SCREEN_WIDTH = display.getWidth();

        try {
            // The flag is true when the app title resource contains that word in any letter case,
            // and false if reading the resource throws.
            String actionTitleName = getString(R.string.app_title_name);
            MOPGlobal.isWiviaApp = actionTitleName.toLowerCase().contains("wivia");
        } catch (Exception e1) {
            e1.printStackTrace();
            MOPGlobal.isWiviaApp = false;
        }

        // Every bar and dialog below is sized from the presenter manager's screen layout size, so
        // the manager must have its context first.
        mPresenterManager = PresenterManager.getInstance(MainActivity.this);
        mPresenterManager.setContext(this);
        mActionBarContext = new ActionBarContext(this, mPresenterManager.getScreenLayoutSize());
        mActionBarContext.setActionBarItemOnClickListener(mActionBarListener);
        mFooterBarContext = new FooterBarContext(this, mPresenterManager.getScreenLayoutSize());
        mFooterBarContext.getFooterBar().setOnOpenAnnotationModeCallback(
                mOnOpenAnnotationModeListener);
        mFooterBarContext.getFooterBar().setOnPhotoFunctionClickCallback(
                mPhotoFunctionsClickListener);

        mFooterBarContext.getFooterBar().setOnWPSFunctionClickCallback(
                mOnWPSFunctionClickListener);
        mFooterBarContext.getFooterBar().setOnWPSFunctionLongClickCallback(
                mOnWPSFunctionLongClickListener);
        mFooterBarContext.getFooterBar().setOnScreenSplitListener(
                mOnScreenSplitListener);

        mFooterBarContext.getFooterBar().setPaletteCallback(
                mOnPaletteListener);
        mFooterBarContext.getFooterBar().setPencilAndHighLighterCallback(mPenAndHighLightListener);
        mFooterBarContext.getFooterBar().setSizeAndColorCallBack(mSizeAndColorListener);

        mLayoutDiloagContext = new LayoutDialogContext(MainActivity.this, mPresenterManager.getScreenLayoutSize());
        mLayoutDiloagContext
                .setOnSplitItemsClickListener(onMirrorOpLayoutDialogListener);
        // Preferences load only here, after the listeners are attached; those listeners read
        // mSettings but only fire after this method returns.
        mSettings = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this);
        mEditor = mSettings.edit();

        // The activity becomes the adapter's sole WPS listener, which makes the fan-out in the
        // callbacks below the only way fragments hear about events.
        mWpsClientAdapter = WPSClientAdapter.getInstance(MainActivity.this);
        mWpsClientAdapter.setContext(this);
        mWpsClientAdapter.setWPSListener(this);
        mReceiverSearchUtil = ReceiverSearchUtil.getInstance(this, mWpsClientAdapter, MOPGlobal.m_ReceiverDB);
        // The Bluetooth state receiver is registered here on every call, including on devices
        // where BLE is never used.
        initBLE();
        mShortcutLayout = (FrameLayout) findViewById(R.id.shortcut_menu_layout);
        mShortcutMenu = (HorizontalListView) findViewById(R.id.shortcut_menu);

        // This listener only logs.
        MainActivity.this.getFragmentManager().addOnBackStackChangedListener(MainActivity.this);

        // getAll returns the raw stored object, so toString plus Boolean.valueOf reads either a
        // boolean or a string "false". A missing key means the guide is shown, after which the key
        // is written false so it shows only once.
        Object autoShowVitaliQD = mSettings.getAll().get(getString(R.string.PREF_IDX_AUTO_SHOW_VITALI_QD));
        boolean isShow = true;
        if (autoShowVitaliQD != null && Boolean.valueOf(autoShowVitaliQD.toString()) == false) {
            isShow = false;
        }
        boolean bShow = (isShow) ? true : false;
        if (bShow) {
            mPresenterManager.showStartGuide(this);
            mEditor.putBoolean(getString(R.string.PREF_IDX_AUTO_SHOW_VITALI_QD), false).commit();
        }
        // The platform action bar is hidden; the custom ActionBarContext bar is used instead.
        this.getSupportActionBar().hide();

        Date d = new Date(MOPGlobal.firstInstallTime);
        Date d1 = new Date(MOPGlobal.lastUpdateTime);
        Log.v(TAG, "=================================================");
        Log.v(TAG, getString(R.string.app_title_name) + " Version: " + MOPGlobal.VERSION_NAME);
        Log.v(TAG, "OS Version: " + Build.VERSION.RELEASE + "  (" + UIUtils.getSDKVersion() + " "
                + Build.ID + ") " + "HeapSize = " + appHeapSize);
        Log.v(TAG, "Cpu core number = " + MOPGlobal.coreNum);
        Log.v(TAG, "Screen resolution = " + MOPGlobal.AWIND_SCREEN_HEIGHT + " x " + MOPGlobal.AWIND_SCREEN_WIDTH);
        Log.v(TAG, "APP first install time = " + d);
        Log.v(TAG, "APP last update time = " + d1);
        Log.v(TAG, "=================================================");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "MainActivity::onNewIntent");
        mTempSaveIntent = intent;
        super.onNewIntent(intent);
    }

    /**
     * Starts BLE scanning only when the present-sense pref is on, the OS is API 18 or later and
     * the device has BLE hardware. Otherwise it returns after registering the state receiver.
     */
    private void initBLE() {
        Log.i(TAG, "MainActivity::initBLE()");
        mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReceiver(mBLEReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (Build.VERSION.SDK_INT < 18) {
            Log.d(TAG, "MainActivity::initBLE() Android version is lower than 4.3, can't use BLE.");
            return;
        }
        // With the pref off nothing is requested; the pref is turned on elsewhere and off by a
        // denied permission, a refused enable request or Bluetooth being switched off.
        if (!mSettings.getBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false)) {
            return;
        }
        // getDefaultAdapter returns null on devices without Bluetooth hardware.
        if (mBLEAdapter == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "MainActivity::initBLE() Device doesn't support BLE.");
        } else {
            // API 23 and above goes through the location-permission check. API 18 to 22 requests
            // Bluetooth or starts scanning directly.
            if (Build.VERSION.SDK_INT >= 23) {
                checkBTPermission();
            } else {
                if (!mBLEAdapter.isEnabled()) {
                    Log.d(TAG, "MainActivity::Device bluetooth is disable, request to enable bluetooth");
                    Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBTintent, REQUEST_ENABLE_BT);
                } else {
                    MOPGlobal.mBleIntent = new Intent(getApplicationContext(), BLEScanService.class);
                    startService(MOPGlobal.mBleIntent);
                }
                // Rewritten as true after the enable request or service start; the refusal path in
                // onActivityResult sets it back to false.
                mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), true);
                mEditor.commit();
            }
        }

    }

    /**
     * On API 23 and later BLE scanning also needs fine location. If the permission is missing it
     * is requested and onRequestPermissionsResult continues the flow. Otherwise, like the pre-23
     * path, Bluetooth is enabled or the scan service started, and the pref set to true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkBTPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!mBLEAdapter.isEnabled()) {
                Log.d(TAG, "MainActivity::Device bluetooth is disable, request to enable bluetooth");
                Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTintent, REQUEST_ENABLE_BT);
            } else {
                MOPGlobal.mBleIntent = new Intent(getApplicationContext(), BLEScanService.class);
                startService(MOPGlobal.mBleIntent);
            }
            mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), true);
            mEditor.commit();
            return;
        }

        // messageList is filled but not read further in this method.
        List<String> permissions = new ArrayList<String>();
        List<String> messageList = new ArrayList<String>();
        // getActivity is the static instance, which is this activity while it is alive.
        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                messageList.add("Show Location");
            if (permissions.size() > 0) {
                ActivityCompat.requestPermissions(getActivity(),
                        permissions.toArray(new String[permissions.size()]),
                        REQUEST_PERMISSION_LOCATION);
            }
        } else {
            if (!mBLEAdapter.isEnabled()) {
                Log.d(TAG, "MainActivity::Device bluetooth is disable, request to enable bluetooth");
                Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTintent, REQUEST_ENABLE_BT);
            } else {
                MOPGlobal.mBleIntent = new Intent(getApplicationContext(), BLEScanService.class);
                startService(MOPGlobal.mBleIntent);
            }
            mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), true);
            mEditor.commit();
        }


    }

    /**
     * Picks capture resolution limits in Tools from the display size; before API 18 and when both
     * sides are under 1280 nothing is changed. Example from onCreate: a 1080 x 1920 portrait
     * screen gives vertical 1080 and horizontal 1920, so 1152 and 768. The same screen in
     * landscape gives vertical 1920 and horizontal 1080, so 1152 and 800. A 1440 x 2560 portrait
     * screen gives 1152 and 704.
     */
    private void fixResolution(int vertical, int horizontal) {
        Log.v("AWSENDER", "Tools:: fixResolution");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        // Here horizontal is at least 1280; vertical above 1080 selects the lower high value 704.
        if (horizontal >= 1280) {
            if (vertical > 1080) {
                Tools.setResVeryHighValue(1152);
                Tools.setResHighValue(704);
            } else {
                Tools.setResVeryHighValue(1152);
                Tools.setResHighValue(768);
            }
        } else {
            // Mirror of the branch above with the roles swapped; a short side above 1080 again
            // selects 704.
            if (vertical >= 1280) {
                if (horizontal > 1080) {
                    Tools.setResVeryHighValue(1152);
                    Tools.setResHighValue(704);
                } else {
                    Tools.setResVeryHighValue(1152);
                    Tools.setResHighValue(800);
                }
            }

        }
    }

    /* ScreenMirroring Operation */
    private AudioCapModel mAudioCapModel = null;
    private ImageCapModel mImageCapModel = null;
    private MirroringViewModel mScreenMirroringVM = null;

    public MirroringViewModel getScreenMirroringVM() {
        return mScreenMirroringVM;
    }

    public ImageCapModel getScreenCapModel() {
        return mImageCapModel;
    }


    private BaseStationCapability mBaseStationCapability = null;
    private BaseStationProperty mBaseStationProperty = null;

    public BaseStationCapability getBaseStationCapability() {
        return mBaseStationCapability;
    }

    public BaseStationProperty getBaseStationProperty() {
        return mBaseStationProperty;
    }

    /**
     * True only when the capture model is a MediaPjScreenCap and the view model reports it is
     * mirroring; any other model, or no model, gives false.
     */
    public boolean inScreenMirroring() {
        if (mScreenMirroringVM == null)
            return false;


        if (mScreenMirroringVM.getImgCapModel() != null) {
            if (mScreenMirroringVM.getImgCapModel() instanceof MediaPjScreenCap) {
                return mScreenMirroringVM.isMirroring();
            }
        }

        return false;
    }


    /**
     * Pairs each requested permission with its result in a map, then acts by request code. An
     * empty result array, as when the request is cancelled, does nothing and leaves prefs
     * untouched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("AWSENDER", "MainActivity::onRequestPermissionsResult: requestCode: " + requestCode);
        // permissions and grantResults are parallel arrays, so index idx of one matches index idx
        // of the other.
        Map<String, Integer> mapPermission = new HashMap<>();
        Integer permissionReault = 0;
        for (int idx = 0; idx < permissions.length; idx++) {
            mapPermission.put(permissions[idx], grantResults[idx]);
        }
        boolean bSuccess = true;
        // The location case continues the BLE start chain from checkBTPermission; denial shows the
        // warning box and turns the present-sense pref off so the chain is not retried
        // automatically.
        if (!mapPermission.isEmpty()) {
            switch (requestCode) {
                case REQUEST_PERMISSION_LOCATION:
                    if (mapPermission.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        permissionReault = mapPermission.get(Manifest.permission.ACCESS_FINE_LOCATION);
                        if (permissionReault == PackageManager.PERMISSION_GRANTED) {
                            Log.i("AWSENDER", "MainActivity::ACCESS_FINE_LOCATION permission granted.");
                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                Log.d(TAG, "MainActivity::Device bluetooth is disable, request to enable bluetooth");
                                Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBTintent, REQUEST_ENABLE_BT);
                            } else {
                                MOPGlobal.mBleIntent = new Intent(getActivity().getApplicationContext(), BLEScanService.class);
                                getActivity().startService(MOPGlobal.mBleIntent);
                            }
                            mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), true);
                            mEditor.commit();
                        } else {
                            permissionMsgBox(getString(R.string.PERMISSION_WARNING_FINE_LOCATION));
                            mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
                            mEditor.commit();
                        }
                    }
                    break;

                // Fragment 23 opens only when neither camera nor storage was denied; a permission
                // missing from the map counts as not denied. Each denial shows its own warning
                // box.
                case REQUEST_PERMISSION_CAMERA:
                    boolean bCamara = true;
                    if (mapPermission.containsKey(Manifest.permission.CAMERA)) {
                        permissionReault = mapPermission.get(Manifest.permission.CAMERA);
                        if (permissionReault != PackageManager.PERMISSION_GRANTED) {
                            permissionMsgBox(getString(R.string.PERMISSION_WARNING_CAMERA));
                            bSuccess = false;
                            bCamara = false;
                        }
                    }
                    if (mapPermission.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionReault = mapPermission.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionReault != PackageManager.PERMISSION_GRANTED) {
                            permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
                            bSuccess = false;
                        }
                    }
                    // bCamara is false only when bSuccess is also false, so the combined test
                    // equals bSuccess alone.
                    if(bSuccess && bCamara) {
                        mPresenterManager.showDetailFragment(23, getCurrentFragmentID(),null);
                    }
                    break;
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CAMERA:
                    // Asked for by the camera fragment through this activity; it takes the photo.
                    Fragment cameraFragment = getFragmentManager().findFragmentById(R.id.detailLayout);
                    if (cameraFragment != null)
                        cameraFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_PHOTO:
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_PHOTO_VIEWER:
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_DOC:
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_DOC_VIEWER:
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_VIDEO:

                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_BROWSER:
                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CLOUD:
                    // After a storage grant the app folders are prepared, then the fragment
                    // matching the request code opens. The two viewers and cloud receive
                    // mAttachFileData, so it must be set before the permission request. On denial
                    // only the warning box is shown.
                    if (mapPermission.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionReault = mapPermission.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionReault == PackageManager.PERMISSION_GRANTED) {
                            MOPGlobal.prepareFolder(this);
                            if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_DOC)
                                mPresenterManager.showDetailFragment(9, getCurrentFragmentID(),null);
                            else if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_DOC_VIEWER)
                                mPresenterManager.showDetailFragment(0, getCurrentFragmentID(),mAttachFileData);
                            else if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_PHOTO)
                                mPresenterManager.showDetailFragment(6, getCurrentFragmentID(),null);
                            else if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_PHOTO_VIEWER)
                                mPresenterManager.showDetailFragment(1, getCurrentFragmentID(),mAttachFileData);
                            else if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_VIDEO)
                                mPresenterManager.showDetailFragment(12, getCurrentFragmentID(),null);
                            else if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_BROWSER)
                                mPresenterManager.showDetailFragment(15, getCurrentFragmentID(),null);
                            else if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CLOUD)
                                mPresenterManager.showDetailFragment(16, getCurrentFragmentID(),mAttachFileData);
                        } else {
                            permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
                        }
                    }
                    break;
            }


        }
    }

    /**
     * Shows the permission warning with a confirm button and a settings button. Both open fragment
     * 3 when the current fragment id is -1, so the user is not left without a screen. The settings
     * button also opens this app's details page in system settings.
     */
    public void permissionMsgBox(String msg) {
        MOPGlobal.MessageBox(getActivity(), getString(R.string.PERMISSION_WARNING_TITLE), msg,
                getString(R.string.PERMISSION_WARNING_COMFIRMATION), getString(R.string.STR_IDX_TITLE_SETTING), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getCurrentFragmentID() == -1)
                            mPresenterManager.showDetailFragment(3, getCurrentFragmentID(), null);
                        dialog.dismiss();

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getCurrentFragmentID() == -1)
                            mPresenterManager.showDetailFragment(3, getCurrentFragmentID(), null);

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.telverel.mirrorop.presenter"));
                        startActivity(intent);
                    }
                }
        );
    }

    /**
     * Replaces the shared bundle outright; callers set it before requesting storage permission for
     * a viewer, so the grant handler passes the right path on.
     */
    public void setAttachFileData(Bundle attachFileData) {
        mAttachFileData = attachFileData;
    }


    /**
     * Handles the Bluetooth enable result and forwards two request codes to the fragment tagged
     * "24". Every result, handled here or not, then goes to all registered listeners.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_ENABLE_BT:
                Log.i("AWSENDER", "MainActivity::onActivityResult ble setting requestCode = " + requestCode);
                // When the request to enable Bluetooth returns
                if (resultCode == RESULT_OK) {
                    MOPGlobal.mBleIntent = new Intent(getApplicationContext(), BLEScanService.class);
                    startService(MOPGlobal.mBleIntent);
                } else {
                    // A refused or cancelled enable request turns the present-sense pref off, so
                    // later calls to initBLE stop prompting.
                    mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
                    mEditor.commit();
                }
                break;
            // Codes 10001 and 49374 go straight to the fragment added under tag "24", which must
            // be present when the result arrives.
            case 10001:
                Log.i("AWSENDER", "MainActivity::onActivityResult In App Billing call back");
                MainActivity.this.getFragmentManager().findFragmentByTag(
                        String.valueOf(24))
                        .onActivityResult(requestCode, resultCode, data);
                break;
            case 49374:
                Log.i("AWSENDER", "MainActivity::onActivityResult qrcode scan");
                    MainActivity.this.getFragmentManager().findFragmentByTag(
                            String.valueOf(24))
                            .onActivityResult(requestCode, resultCode, data);


                break;

        }

        // Runs for every request code, including those handled above.
        performActivityResult(requestCode, resultCode, data);
    }


    public LayoutDialogContext getPresentSplitDialog() {
        return mLayoutDiloagContext;
    }

    /**
     * Confirm dialog. OK closes the notification, runs the blocking logout and exits the process;
     * Cancel only closes the dialog.
     */
    protected void showExitAppDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(R.string.STR_IDX_WOULD_YOU_LILKE_TO_QUIT)
                .setPositiveButton(R.string.STR_IDX_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                MainActivity.this.closeNotification();
                                MainActivity.this.closeAppAndLogout();
                                System.exit(0);

                            }
                        })
                .setNegativeButton(R.string.STR_IDX_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        }).show();
    }

    /**
     * Shuts down receiver search, BLE scanning and the connection, then tells the registered WPS
     * listener the connection closed. The logout thread is joined, so this call blocks its caller
     * until logout finishes.
     */
    protected void closeAppAndLogout() {
        Log.d("AWSENDER", "MainActivity::closeAppAndLogout");
        // getInstance is called with the current adapter and receiver database and the returned
        // instance released.
        ReceiverSearchUtil.getInstance(MainActivity.this, mWpsClientAdapter, MOPGlobal.m_ReceiverDB).releaseInstance();

        if (mPresenterManager.isServiceRunning(BLEScanService.class)) {
            MOPGlobal.mBleIntent = new Intent(getApplicationContext(), BLEScanService.class);
            stopService(MOPGlobal.mBleIntent);
        }

        // Only the registered listener is notified here; the current fragment and the view model
        // are not.
        if (mWPSEventListener != null) {
            mWPSEventListener.onConnectClose();
        }
        // Stop, logout and release run on their own thread, and the caller waits for it to end
        // because the process exits right after.
        // Video stops only for a DMR connection, and release runs even when already disconnected.
        Thread aThread = new Thread() {
            public void run() {
                if (mWpsClientAdapter != null) {
                    if (mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) {
                        if (mWpsClientAdapter.isConnectDMR()) {
                            mWpsClientAdapter.StopVideoFile();
                        }
                        mWpsClientAdapter.StopPlayImage();
                        mWpsClientAdapter.Logout();
                    }
                    mWpsClientAdapter.release();
                }
            }
        };
        // join makes the caller wait, so the System.exit or killProcess that follows never cuts
        // off Logout or release midway.
        aThread.start();
        try {
            aThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private int getNumCores() {
        // Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by one or more digits
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        // listFiles returns null if the directory cannot be read; the resulting exception is
        // caught and 1 returned. The pattern accepts cpu0, cpu1 and so on but not cpufreq or
        // cpuidle.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    /**
     * Starts the notification service shown while the app is in the background. The intent is
     * built once and kept so closeNotification can stop the same service.
     */
    private void showNotification() {
        try {
            // closeNotification does nothing until this method has run at least once, because only
            // this method creates the intent.
            if (serviceIntent == null) {
                serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
            }
            startService(serviceIntent);

        } catch (NullPointerException e) {
            Log.w("AWSENDER", "ViewerFragment::showNotification " + e);
        } catch (Exception e) {
            Log.e("AWSENDER", "ViewerFragment::showNotification " + e);
        }
    }

    /**
     * Stops the service started by showNotification; called on resume, on destroy and before exit.
     */
    private void closeNotification() {
        Log.i("AWSENDER", "MainActivity::closeNotification");
        try {
            if (serviceIntent != null)
                stopService(serviceIntent);
        } catch (NullPointerException e) {
            Log.w("AWSENDER", "ViewerFragment::closeNotiFication " + e);
        } catch (Exception e) {
            Log.e("AWSENDER", "ViewerFragment::closeNotiFication " + e);
        }
    }

    /**
     * Opens the viewer that matches a file path passed in the intent extras, then clears
     * mTempSaveIntent whether or not a file was found.
     */
    protected void startNextFragmentByNewIntent(Intent intent) {
        Log.i("AWSENDER", "MainActivity::startNextFragmentByNewIntent ");
        Bundle aBundle = intent.getExtras();
        String attachmentFile = "";
        if (aBundle != null) {
            attachmentFile = aBundle.getString(
                    getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
            // Needs a non-empty path containing a dot, because the next method takes the extension
            // from the last dot.
            if (attachmentFile != null && attachmentFile.length() > 0
                    && attachmentFile.lastIndexOf(".") >= 0) {
                startToNextFragmentByAttachmentFile(attachmentFile);
            }
        }

        // Cleared in every case, so the same intent is not acted on twice.
        mTempSaveIntent = null;
    }

    /**
     * Chooses viewer 0 for document types and 1 for images from the text after the last dot,
     * stores the path in mAttachFileData and opens that viewer. Any other extension leaves the id
     * at -1, which is passed on as is.
     */
    private void startToNextFragmentByAttachmentFile(String aFileName) {
        Log.i("AWSENDER", "MainActivity::startToNextFragmentByAttachmentFile AttachmentFilePath = " + aFileName);
        String extension = aFileName.substring(aFileName.lastIndexOf('.'));
        int fragmentID = -1;
        // The tests use contains on the lowercased extension, so ".XLSX" matches ".xls" first and
        // ".jpeg" matches only its own test. Example: "/sdcard/a/report.PDF" gives ".pdf", id 0,
        // path as given and folder_path "/sdcard/a".
        if (extension.toLowerCase().contains(".txt") ||
                extension.toLowerCase().contains(".xls") ||
                extension.toLowerCase().contains(".ppt") ||
                extension.toLowerCase().contains(".pdf") ||
                extension.toLowerCase().contains(".docx") ||
                extension.toLowerCase().contains(".pptx") ||
                extension.toLowerCase().contains(".doc") ||
                extension.toLowerCase().contains(".xlsx") ||
                extension.toLowerCase().contains(".pps")) {
            fragmentID = 0;
            mPresenterManager.removeFragmentsByID(this, 0);
            mAttachFileData.putString("path", aFileName);
            // The folder is everything before the last slash, so the document viewer gets the
            // containing directory of the file.
            mAttachFileData.putString("folder_path", aFileName.substring(0, aFileName.lastIndexOf("/")));

        } else if (extension.toLowerCase().contains(".jpg") ||
                extension.toLowerCase().contains(".jpeg") ||
                extension.toLowerCase().contains(".png")) {
            // Images use the key filePath; documents use path and folder_path.
            fragmentID = 1;
            mPresenterManager.removeFragmentsByID(this, 1);
            mAttachFileData.putString("filePath", aFileName);
        }

        Log.i("AWSENDER", "MainActivity::startToNextFragmentByAttachmentFile extension = " + extension +
                " detailIndex = " + fragmentID);
        getPresenterManager().showDetailFragment(
                fragmentID,
                getCurrentFragmentID(), mAttachFileData);
    }

    /**
     * True while pops recorded by the menu button have not all been reported done.
     */
    public boolean isRemoveAllFragments() {
        if (mRemovingBackStack > 0) {
            return true;
        }
        return false;
    }

    /**
     * Decrements only while positive, so extra calls cannot push the count below zero.
     */
    public void isRemoveAllFragmentsDone() {
        if (isRemoveAllFragments())
            mRemovingBackStack--;
    }

    /* Communication API */

    //video format depends on the current fragment
    public int getVideoFormat(int width, int height, byte imageFormatID) {

        // Width, height and image format are not read; only whether fragment 4 is current chooses
        // between the two return values.
        if (getCurrentFragmentID() == 4)
            return 7;

        return 4;
    }

    /**
     * Message codes for mHandler follow this constant, after the Bluetooth enable request code.
     */
    public static final int REQUEST_ENABLE_BT = 200;
    public static final int WHAT_SHOW_CONNECTION_CLOSE_INFO = 0;
    public static final int WHAT_SHOW_SHORTCUT_LIST_MENU = 1;
    public static final int WHAT_SHOW_TOAST_MESSAGE = 2;
    public static final int WHAT_SHOW_PROGRESS_DIALOG = 3;
    public static final int WHAT_HIDE_PROGRESS_DIALOG = 4;
    public static final int WHAT_SET_PROGRESS_MESSAGE = 5;
    public static final int WHAT_START_MEDIA_PROJECTION_SERVICE = 6;
    public static final int WHAT_START_SYSTEM_MIRRORING_SERVICE = 7;
    public static final int WHAT_STOP_MEDIA_PROJECTION_SERVICE = 8;

    /**
     * Completion flags that isPlayImageDone and isStopImageDone expose. Each is cleared when an
     * operation begins and set when its done callback arrives, or at once when nobody will send
     * one.
     */
    public boolean mPlayImageDone;
    public boolean mStopImageDone;

    //Active PlayImage
    @Override
    public void onStartPlayImage(byte splitArea) {
        // First case: a capture model exists and sending is already active, so the only effect is
        // a request for a full frame through renewScreenCapFlag, with no restart. Second case: on
        // fragment 14 with a receiver protocol other than 10, play is marked done and stopped
        // after 100 ms. Otherwise the adapter is told, and the event goes to the fragment, else
        // the registered listener, else the view model. If none of them exists the flag is set at
        // once, since no done callback would follow.
        Log.d(TAG, "MainActivity::onStartPlayImage " + mWpsClientAdapter.getStatus());
        Fragment aFragment = getFragmentManager().findFragmentById(R.id.detailLayout);
        if (mScreenMirroringVM != null && mScreenMirroringVM.getImgCapModel() != null &&
                mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED
                && mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) {
            mPlayImageDone = true;
            MOPGlobal.renewScreenCapFlag = true;
            return;
        }

        if (getCurrentFragmentID() == 14
                && mBaseStationProperty.ProtocolType != 10) {
            Log.d(TAG, "MainActivity::onStartPlayImage skip DLNA on UPC/UP.");
            mPlayImageDone = true;
            try {
                TimeUnit.MILLISECONDS.sleep(100);
                mWpsClientAdapter.StopPlayImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        mPlayImageDone = false;
        mEnableLicenseTimer = false;
        mWpsClientAdapter.OnStartPlayImage(splitArea);
        if (aFragment instanceof WPSListener) {
            ((WPSListener) aFragment).onStartPlayImage(splitArea);
        } else if (mWPSEventListener != null) {
            mWPSEventListener.onStartPlayImage(splitArea);
        } else if (mScreenMirroringVM != null && mScreenMirroringVM.getImgCapModel() != null) {
            mScreenMirroringVM.onStartPlayImage(splitArea);
        } else {
            mPlayImageDone = true;
        }
        refreshUI(mPresenterManager.getCurrentFragmentID(aFragment));
    }

    //Stop PlayImage
    @Override
    public void onStopPlayImage() {
        // Stop events arriving within 1000 ms of the adapter's last stop time are dropped.
        // Math.abs also covers a stored time that lies ahead of the clock. Unlike start, the view
        // model is notified in addition to the fragment or listener whenever it is mirroring.
        Log.d(TAG, "MainActivity::onStopPlayImage");
        MOPGlobal.renewScreenCapFlag = false;

        mStopImageDone = false;
        if (Math.abs(System.currentTimeMillis() - mWpsClientAdapter.getLastStopTime()) < 1000) {
            Log.w(TAG, "--------------------Drop onStopPlayImage--------------------");
            return;
        }

        mWpsClientAdapter.OnStopPlayImage(mWpsClientAdapter.getCurrentSplitArea());
        Fragment aFragment = getFragmentManager().findFragmentById(R.id.detailLayout);
        if (aFragment instanceof WPSListener) {
            ((WPSListener) aFragment).onStopPlayImage();
        } else if (mWPSEventListener != null) {
            mWPSEventListener.onStopPlayImage();
        }
        if (mScreenMirroringVM != null && mScreenMirroringVM.isMirroring()) {
            mScreenMirroringVM.onStopPlayImage();
        }
        refreshUI(mPresenterManager.getCurrentFragmentID(aFragment));
        mStopImageDone = true;
    }

    /**
     * The adapter is updated first, and the toast goes through the handler because this callback
     * may arrive off the UI thread. The UI is refreshed before listeners run, then the fragment or
     * listener, the view model if mirroring, and the device dialog tagged "20" if it is added all
     * hear of it. BLE scanning restarts when the present-sense pref is on.
     */
    @Override
    public void onConnectClose() {
        Log.d(TAG, "MainActivity::onConnectClose");
        mWpsClientAdapter.OnConnectClose();
        mHandler.sendEmptyMessage(WHAT_SHOW_CONNECTION_CLOSE_INFO);
        Fragment aFragment = getFragmentManager().findFragmentById(
                R.id.detailLayout);
        refreshUI(mPresenterManager.getCurrentFragmentID(aFragment));
        if (aFragment instanceof WPSListener) {
            ((WPSListener) aFragment).onConnectClose();
        } else if (mWPSEventListener != null) {
            mWPSEventListener.onConnectClose();
        }
        if (mScreenMirroringVM != null && mScreenMirroringVM.isMirroring()) {
            mScreenMirroringVM.onConnectClose();
        }
        DialogFragment wpsDialog = (DialogFragment) getFragmentManager().findFragmentByTag(String.valueOf(20));
        if (wpsDialog != null && wpsDialog.isAdded()) {
            WPSListener listener = (WPSListener) wpsDialog;
            listener.onConnectClose();
        }

        if (mSettings.getBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false)) {
            MOPGlobal.mBleIntent = new Intent(getApplicationContext(), BLEScanService.class);
            startService(MOPGlobal.mBleIntent);
        }
    }

    /**
     * Passed to exactly one target in the usual priority: fragment, registered listener, then view
     * model.
     */
    @Override
    public void onSendIBError() {
        Fragment aFragment = getFragmentManager().findFragmentById(R.id.detailLayout);

        if (aFragment instanceof WPSListener) {
            ((WPSListener) aFragment).onSendIBError();
        } else if (mWPSEventListener != null) {
            mWPSEventListener.onSendIBError();
        } else if (mScreenMirroringVM != null) {
            mScreenMirroringVM.onSendIBError();
        }
    }

    /**
     * Same order as onConnectClose, but the device dialog tagged "20" is notified whenever it
     * exists, even if not currently added.
     */
    @Override
    public void onLogOutDone() {

        Log.i(TAG, "MainActivity::onLogOutDone() ");
        refreshUI(getCurrentFragmentID());
        Fragment aFragment = getFragmentManager().findFragmentById(R.id.detailLayout);

        if (aFragment instanceof WPSListener) {
            ((WPSListener) aFragment).onLogOutDone();
        } else if (mWPSEventListener != null) {
            mWPSEventListener.onLogOutDone();
        }
        if (mScreenMirroringVM != null && mScreenMirroringVM.isMirroring()) {
            mScreenMirroringVM.onLogOutDone();
        }
        DialogFragment wpsDialog = (DialogFragment) getFragmentManager().findFragmentByTag(String.valueOf(20));
        if (wpsDialog != null) {
            WPSListener listener = (WPSListener) wpsDialog;
            listener.onLogOutDone();
        }

        if (mSettings.getBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false)) {
            MOPGlobal.mBleIntent = new Intent(getApplicationContext(), BLEScanService.class);
            startService(MOPGlobal.mBleIntent);
        }
    }

    /**
     * The split area goes back to 0x80 before the refresh. On return code 0 the receiver's
     * property and capability are copied into this activity's objects, and protocol 10 selects the
     * split dialog style, any other protocol the layout style. The IP is saved as the last
     * connection even when login failed.
     */
    @Override
    public void onLoginDone(String aIP, WPSManager.STATUS status, int aRetCode) {
        Log.i(TAG, "MainActivity onLoginDone ip = " + aIP + ", status=" +
                status + ", fragment=" + getCurrentFragmentID());
        Fragment aFragment = getFragmentManager().findFragmentById(R.id.detailLayout);
        mWpsClientAdapter.setCurrentSplitArea((byte) 0x80);
        refreshUI(mPresenterManager.getCurrentFragmentID(aFragment));
        if (aRetCode == 0) {
            mWpsClientAdapter.mSenderAdapter.mSenderUtil.GetBaseStationProperty(mBaseStationProperty);
            mWpsClientAdapter.mSenderAdapter.mSenderUtil.GetBaseStationCapability(mBaseStationCapability);

            if (mBaseStationProperty.ProtocolType == 10)
                mLayoutDiloagContext.setLayoutDialogStyle(LayoutDialogContext.SPLIT_STYLE);
            else
                mLayoutDiloagContext.setLayoutDialogStyle(LayoutDialogContext.LAYOUT_STYLE);
        }

        if (aFragment instanceof WPSListener) {
            ((WPSListener) aFragment).onLoginDone(aIP, status, aRetCode);
        } else if (mWPSEventListener != null) {
            mWPSEventListener.onLoginDone(aIP, status, aRetCode);
        } else if (mScreenMirroringVM != null) {
            mScreenMirroringVM.onLoginDone(aIP, status, aRetCode);
        }

        DialogFragment wpsDialog = (DialogFragment) getFragmentManager().findFragmentByTag(String.valueOf(20));
        if (wpsDialog != null) {
            WPSListener listener = (WPSListener) wpsDialog;
            listener.onLoginDone(aIP, status, aRetCode);
        }
        mEditor.putString(getString(R.string.PREF_IDX_LASTCONIP), aIP);
        mEditor.commit();

        // When connected, scanning restarts with the extra value 5 if the pref is on, or the
        // existing scan service is stopped if the pref is off; when disconnected neither happens.
        if (mSettings.getBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false)
                && status != WPSManager.STATUS.STATUS_DISCONNECTED) {
            MOPGlobal.mBleIntent = new Intent(getApplicationContext(), BLEScanService.class);
            MOPGlobal.mBleIntent.putExtra("value", 5);
            startService(MOPGlobal.mBleIntent);
        } else if (status != WPSManager.STATUS.STATUS_DISCONNECTED && MOPGlobal.mBleIntent != null) {
            stopService(MOPGlobal.mBleIntent);
        }

        // Only logins started from the BLE dialog set the SSID, so only they get this toast and
        // progress text. The 3 s sleep blocks the calling thread so the text stays readable, and
        // finally clears the SSID so a later ordinary login reports nothing.
        if (mReceiverSSIDByBLE.length() > 0) {
            try {
                String toatMessage = "";
                String progressMessage = "";
                if (status == WPSManager.STATUS.STATUS_DISCONNECTED) {
                    toatMessage = "Connected to receiver " + mReceiverSSIDByBLE + " fail.";
                    progressMessage = mReceiverSSIDByBLE + "\nConnect fail.";
                } else {
                    toatMessage = "Connected to receiver " + mReceiverSSIDByBLE;
                    progressMessage = mReceiverSSIDByBLE + "\nConnected.";
                }
                mHandler.obtainMessage(MainActivity.WHAT_SHOW_TOAST_MESSAGE, toatMessage).sendToTarget();
                mHandler.obtainMessage(MainActivity.WHAT_SET_PROGRESS_MESSAGE, progressMessage).sendToTarget();
                try {
                    TimeUnit.MILLISECONDS.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mReceiverSSIDByBLE = "";
            }
        }

    }

    /**
     * The result goes to one target in the usual priority. A WPSException is also handed to the
     * presenter manager. The first success in a play cycle starts the license timer on the UI
     * thread. The warning check runs on the format mask, and the progress dialog hides and the
     * done flag is set for every result.
     */
    @Override
    public void onStartPlayImageDone(boolean success, Exception e,
                                     int aImageFormatMask) {
        Log.i(TAG, "MainActivity::onStartPlayImageDone() success = " + success);
        Fragment aFragment = getFragmentManager().findFragmentById(
                R.id.detailLayout);

        if (aFragment instanceof WPSListener) {
            ((WPSListener) aFragment).onStartPlayImageDone(success, e, aImageFormatMask);
        } else if (mWPSEventListener != null) {
            mWPSEventListener.onStartPlayImageDone(success, e,
                    aImageFormatMask);
        } else if (mScreenMirroringVM != null) {
            mScreenMirroringVM.onStartPlayImageDone(success, e, aImageFormatMask);
        }

        if(e instanceof WPSException) {
            mPresenterManager.WPSExceptionProcess(this,(WPSException)e);
        }

        if (success && mEnableLicenseTimer == false) {
            mEnableLicenseTimer = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPresenterManager.setLicenseTimer();
                }
            });
        }
        displayWarningDialog(aImageFormatMask);
        mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
        mPlayImageDone = true;
    }

    /**
     * The action bar refreshes for every result but the full UI only on success. The view model is
     * always notified, in addition to the fragment or listener.
     */
    @Override
    public void onStopPlayImageDone(boolean success, Exception e) {
        Log.i(TAG, "MainActivity::onStopPlayImageDone success = " + success + " e = " + e);
        Fragment aFragment = getFragmentManager().findFragmentById(R.id.detailLayout);

        refreshActionBar(mPresenterManager.getCurrentFragmentID(aFragment));
        if (aFragment instanceof WPSListener) {
            ((WPSListener) aFragment).onStopPlayImageDone(success, e);
        } else if (mWPSEventListener != null) {
            mWPSEventListener.onStopPlayImageDone(success, e);
        }

        if (mScreenMirroringVM != null) {
            mScreenMirroringVM.onStopPlayImageDone(success, e);
        }

        if (success) {
            refreshUI(mPresenterManager.getCurrentFragmentID(aFragment));
        }

        if(e instanceof WPSException) {
            mPresenterManager.WPSExceptionProcess(this,(WPSException)e);
        }

        mStopImageDone = true;
        mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
    }

    /**
     * The action bar refreshes first, then one target in the usual priority receives the new width
     * and height.
     */
    @Override
    public void onResolutionChanged(int w, int h) {
        Log.d(TAG, "MainActivity::onResolutionChanged");
        Fragment aFragment = getFragmentManager().findFragmentById(R.id.detailLayout);

        refreshActionBar(mPresenterManager.getCurrentFragmentID(aFragment));

        if (aFragment instanceof WPSListener) {
            ((WPSListener) aFragment).onResolutionChanged(w, h);
        } else if (mWPSEventListener != null) {
            mWPSEventListener.onResolutionChanged(w, h);
        } else if (mScreenMirroringVM != null) {
            mScreenMirroringVM.onResolutionChanged(w, h);
        }
    }

    /**
     * Asks the capture side for a complete frame; onStartPlayImage sets the same flag when play
     * restarts during mirroring.
     */
    @Override
    public void onRequestFullFrame() {
        Log.d(TAG, "MainActivity::onRequestFullFrame");
        MOPGlobal.renewScreenCapFlag = true;
    }

    /**
     * For the two codes tested, shows the matching dialog on the UI thread, and a dialog already
     * showing is not stacked again. The second code also moves the split area back to the last
     * successful one and refreshes the UI. Any other value does nothing.
     */
    public void displayWarningDialog(int errCode) {

        if (errCode == -6529002) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCompositionFullDialog != null && mCompositionFullDialog.isShowing()) {
                        return;
                    }
                    mCompositionFullDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getString(R.string.STR_IDX_DISPLAY_COMPOSITION_FULL_TITLE))
                            .setMessage(getString(R.string.STR_IDX_DISPLAY_COMPOSITION_FULL))
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();
                }
            });
        } else if (errCode == -6528316) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mConferenceModeDialog != null && mConferenceModeDialog.isShowing()) {
                        return;
                    }
                    mConferenceModeDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getString(R.string.STR_IDX_ERROR))
                            .setMessage(getString(R.string.STR_IDX_CONFERENCE_MODE))
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();
                }
            });
            mWpsClientAdapter.setCurrentSplitArea(mWpsClientAdapter.getLastSuccessProjectSplit());
            refreshUI(getCurrentFragmentID());
        }
    }

    /**
     * Permission request codes 100 to 112; the switch in onRequestPermissionsResult acts on 100 to
     * 109.
     */
    public static final int REQUEST_PERMISSION_LOCATION = 100;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_PHOTO = 101;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_PHOTO_VIEWER = 102;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_DOC = 103;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_DOC_VIEWER = 104;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_VIDEO = 105;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_BROWSER = 106;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CLOUD = 107;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CAMERA = 108;
    public static final int REQUEST_PERMISSION_CAMERA = 109;
    public static final int REQUEST_PERMISSION_ACCOUNT = 110;
    public static final int REQUEST_PERMISSION_CHOOSE_ACCOUNT = 111;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_LOG = 112;
    /**
     * Polled by other code to learn whether the last start has completed.
     */
    public boolean isPlayImageDone() {
        return mPlayImageDone;
    }

    public boolean isStopImageDone() {
        return mStopImageDone;
    }

    /* monitor BLE adapter state change events */
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
        // When Bluetooth turns off, the present-sense pref is set false, so the login and logout
        // callbacks stop restarting the scan service. The state is read from the adapter, not from
        // the intent extras.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            SettingFragment aFragment = new SettingFragment();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (mBLEAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    Log.d(TAG, "MainActivity mBLEReceiver: STATE_OFF");
                    try {
                        mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
                        mEditor.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * BLE discoveries carry no SSID or password, so the dialog shows the device name and logs in
     * by IP or name.
     */
    public void showReceiverDetected(BLECentral2.BleDeviceInfo deviceInfo) {
        showReceiverDetectedDialog("", "Detected", "", deviceInfo.ipAddress, new String(deviceInfo.device_name), deviceInfo.loginCode);
    }

    /**
     * Builds the receiver dialog: Connect starts a login thread with the given details and Dismiss
     * only closes it.
     */
    private void showReceiverDetectedDialog(
            final String ssidStr,
            String status,
            final String passwordStr,
            final String ipAddressStr,
            final String receiverNameStr,
            final String loginCodeStr
    ) {
        // The layout is inflated with a null parent because the dialog, not an existing view
        // group, becomes its container.
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.receiver_detacted_layout, null);
        TextView deviceName = (TextView) view.findViewById(R.id.device_name);
        TextView deviceConnectStatus = (TextView) view.findViewById(R.id.device_connect_status);
        // The SSID is shown when present, otherwise the receiver name, trimmed of surrounding
        // spaces.
        String displayReceiverName = (!ssidStr.isEmpty()) ? ssidStr : receiverNameStr;
        displayReceiverName = displayReceiverName.trim();
        deviceName.setText(displayReceiverName);
        deviceConnectStatus.setText(status);
        mReceiverDetectedDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setView(view)
                .setPositiveButton(getString(R.string.STR_IDX_LOGIN_CONNECT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ChangeWiFiAndLoginReceiver(ssidStr, passwordStr, ipAddressStr, receiverNameStr, loginCodeStr).start();
                    }
                })
                .setNegativeButton(getString(R.string.STR_IDX_DISMISS), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = mReceiverDetectedDialog.create();
        alertDialog.show();
        // getButton returns null until the dialog has been shown, so the colours are set after
        // show.
        Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonPositive.setTextColor(getResources().getColor(R.color.VitaliTextColor));
        buttonPositive.setBackgroundColor(getResources().getColor(R.color.VitaliHomeBackground));
        buttonNegative.setTextColor(getResources().getColor(R.color.VitaliTextColor));
        buttonNegative.setBackgroundColor(getResources().getColor(R.color.VitaliHomeBackground));
    }

    /**
     * Worker thread for a receiver login, kept off the UI thread because the reachability test and
     * WiFi connect block. All UI work goes through mHandler messages.
     */
    class ChangeWiFiAndLoginReceiver extends Thread {
        String mWiFiSSID = "";
        String mWiFiPWD = "";
        String mIPAddress = "";
        String mReceiverName = "";
        String mLoginCode = "";

        /**
         * Only stores the values and logs; the work starts when start runs run.
         */
        ChangeWiFiAndLoginReceiver(
                String ssidStr,
                String passwordStr,
                String ipAddressStr,
                String receiverNameStr,
                String loginCodeStr
        ) {
            Log.i(TAG, "ChangeWiFiAndLoginRecever ble ssid = " + ssidStr +
                    " ipAddress = " + ipAddressStr +
                    " receiverName = " + receiverNameStr
            );
            mWiFiSSID = ssidStr;
            mWiFiPWD = passwordStr;
            mIPAddress = ipAddressStr;
            mReceiverName = receiverNameStr;
            mLoginCode = loginCodeStr;
        }

        /**
         * Shows progress and a toast, then logs in directly if the receiver's IP is reachable on
         * the current WiFi. Otherwise it joins the receiver's access point when an SSID is known,
         * or logs in by typed IP. Failures post a toast or a fail message, and the progress dialog
         * is hidden on every path.
         */
        public void run() {
            Log.i(TAG, "ChangeWiFiAndLoginRecever ble run()");
            mHandler.sendEmptyMessage(MainActivity.WHAT_SHOW_PROGRESS_DIALOG);
            // The progress text names the SSID when known, otherwise the receiver name; the toast
            // below falls back further to the IP address.
            String progressString = (mWiFiSSID.isEmpty()) ? mReceiverName : mWiFiSSID;
            progressString += "\nConnecting...";
            mHandler.obtainMessage(MainActivity.WHAT_SET_PROGRESS_MESSAGE, progressString).sendToTarget();

            String toastString = "";

            if (!mWiFiSSID.isEmpty()) {
                toastString = "Trying to change wifi and login to " + mWiFiSSID;
            } else if (!mReceiverName.isEmpty()) {
                toastString = "Trying to login to " + mReceiverName;
            } else {
                toastString = "Trying to login to " + mIPAddress;
            }
            mHandler.obtainMessage(MainActivity.WHAT_SHOW_TOAST_MESSAGE, toastString).sendToTarget();
            InetAddress receiverAddress;
            try {
                Log.i(TAG, "ChangeWiFiAndLoginRecever getByName");
                // Per the platform, an empty host string resolves to a loopback address rather
                // than throwing.
                receiverAddress = InetAddress.getByName(mIPAddress);

                // Reachability is only tried while WiFi is enabled, with a 3000 ms timeout. Any
                // exception leaves bIPIsOK false, so the access-point path is taken.
                boolean bWifiIsOK = mAccessPointAdapter.isWifiEnabled();

                boolean bIPIsOK = false;
                if (bWifiIsOK) {
                    try {
                        bIPIsOK = receiverAddress.isReachable(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Set before the login calls so onLoginDone, which runs for this login, can report
                // on this receiver.
                mReceiverSSIDByBLE = mWiFiSSID;
                if (bIPIsOK) {
                    Log.w(TAG, "ChangeWiFiAndLoginRecever your wifi is able to reach ip " + mIPAddress + " we don't change your wifi");
                    mReceiverSearchUtil.wpsLogin(receiverAddress, mReceiverSearchUtil.getLoginName(), mLoginCode);
                } else {
                    Log.w(TAG, "ChangeWiFiAndLoginRecever your wifi can't reach ip " + mIPAddress + " let's try to enable wifi and connect to your receiver's ap ");
                    // The password is set only when non-empty, so an open network is joined with
                    // the SSID alone.
                    if (mWiFiSSID.length() > 0) {
                        mAccessPointAdapter.setSSID(mWiFiSSID);
                        if (mWiFiPWD.length() > 0)
                            mAccessPointAdapter.setPWD(mWiFiPWD);

                        // A negative status counts as failure except -2, which carries on to login
                        // like a success.
                        int status = mAccessPointAdapter.connect();
                        if (
                                status < 0 &&
                                        status != -2
                                ) {
                            mHandler.obtainMessage(MainActivity.WHAT_SHOW_TOAST_MESSAGE, "Unable connect to wifi \"" + mWiFiSSID + "\"").sendToTarget();
                            mHandler.sendEmptyMessage(MainActivity.WHAT_HIDE_PROGRESS_DIALOG);
                        } else {
                            mReceiverSearchUtil.wpsLogin(receiverAddress, mReceiverSearchUtil.getLoginName(), mLoginCode);
                        }
                    } else if (!mIPAddress.isEmpty() && mIPAddress.length() > 0) {
                        Log.d(TAG, "ChangeWiFiAndLoginRecever login by ip " + mIPAddress);
                        mReceiverSearchUtil.loginByInputIp(mIPAddress, mLoginCode, MainActivity.this);
                    } else {
                        mHandler.obtainMessage(MainActivity.WHAT_SHOW_TOAST_MESSAGE, "Unable login receiver, please check the WiFi and try again later.").sendToTarget();
                        mHandler.sendEmptyMessage(MainActivity.WHAT_HIDE_PROGRESS_DIALOG);
                    }
                }
                // Also sent after branches that already hid the dialog; a second hide finds no
                // dialog and only nulls the field.
                mHandler.sendEmptyMessage(MainActivity.WHAT_HIDE_PROGRESS_DIALOG);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                progressString = mWiFiSSID + "\n Connect fail";
                mHandler.obtainMessage(MainActivity.WHAT_SET_PROGRESS_MESSAGE, progressString).sendToTarget();
                try {
                    TimeUnit.MILLISECONDS.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                mHandler.sendEmptyMessage(MainActivity.WHAT_HIDE_PROGRESS_DIALOG);
            } catch (WPSException e) {
                e.printStackTrace();
                progressString = mWiFiSSID + "\nConnect fail";
                mHandler.obtainMessage(MainActivity.WHAT_SET_PROGRESS_MESSAGE, progressString).sendToTarget();
                try {
                    TimeUnit.MILLISECONDS.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                mHandler.sendEmptyMessage(MainActivity.WHAT_HIDE_PROGRESS_DIALOG);
            }
        }
    }

    /**
     * Only logs; the back-stack listener is registered in initEnvironment.
     */
    @Override
    public void onBackStackChanged() {
        Log.i(TAG, "onBackStackChanged");
    }

    /*VitaliActionBar*/
    public interface OnVitaliActionBarListener{
        public void onPickerClick();
    }
    private OnVitaliActionBarListener mOnVitaliActionBarListener = null;

    public void setOnVitaliActionBarListener(OnVitaliActionBarListener listener){
        mOnVitaliActionBarListener = listener;
    }
    /**
     * Bundle key under which the current fragment id is saved.
     */
    public static final String STATE_CURRENT_FRAGMENT = "stateCurrentFragment";

    /**
     * The UI-thread handler, handed to the view model in onCreate and usable from worker threads.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Saves the current fragment id and keeps the bundle so onDestroy knows state was saved and
     * skips the early exit.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("AWSENDER", "MainActivity::onSaveInstanceState showDetailFragment");
        outState.putInt(STATE_CURRENT_FRAGMENT, getCurrentFragmentID());
        mSaveBundle = outState;
        super.onSaveInstanceState(outState);
    }

    /**
     * A registered back listener that returns true consumes the key; otherwise normal handling
     * runs, which leads to onBackPressed for the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //Let the registered listener consume the back key
        if (keyCode == KeyEvent.KEYCODE_BACK && mOnBackKeyPressedListener != null) {
            if(mOnBackKeyPressedListener.onBackKeyPress()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces any earlier listener; passing null restores plain back handling.
     */
    public void setOnBackKeyPressListener(OnBackKeyPressListener listener) {
        mOnBackKeyPressedListener = listener;
    }

    /**
     * Refreshes both bars only when id is still the current fragment, so a late event for a
     * fragment that was replaced is ignored. Example: after switching from fragment 4 to 3, a
     * refreshUI(4) call does nothing.
     */
    public void refreshUI(int id) {
        if (getCurrentFragmentID() == id) {
            refreshActionBar(id);
            refreshFooterBar(id);
        } else {
            Log.i(TAG, "skip refreshUI request!!");
        }
    }

    /**
     * Turns the adapter status into connected, sending, split support and split area for the
     * action bar. When disconnected all are false and the area is 0x00.
     */
    private void refreshActionBar(int id) {
        Log.i(TAG, "refreshUI id = " + id);

        boolean mConnected = false;
        boolean mIsSending = false;
        boolean mbShowSplit = false;
        byte mCurrentSplitArea = 0x00;

        if (mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) {
            mConnected = true;
            // The returned instance is not used; the split flag below comes from the static
            // property on WPSClientAdapter, a separate object from this activity's
            // mBaseStationProperty.
            WPSClientAdapter.getInstance(this);
            mbShowSplit = WPSClientAdapter.mBaseStationProperty.b4in1;
            mCurrentSplitArea = mWpsClientAdapter.getCurrentSplitArea();
            Log.i(TAG, "refreshUI Status = " + mWpsClientAdapter.getStatus().toString());
            if (mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) {
                mIsSending = true;
            } else {
                mIsSending = false;
            }
        }

        mActionBarContext.updateActionBarUI(mConnected, mIsSending, mbShowSplit, mCurrentSplitArea, id);
    }

    /**
     * Works out the footer state for the fragment in detailLayout. When disconnected, protocol 0,
     * not sending, no split and area 0 are passed.
     */
    private void refreshFooterBar(int id) {
        Log.i(TAG, "MainActivity::refreshFooterBar fragmentID = " + id);

        Fragment aFragment = getFragmentManager().findFragmentById(R.id.detailLayout);
        boolean mbShowSplit = false;
        boolean mIsSending = false; //WPS
        byte mCurrentSplitArea = 0;//WPS
        int mProtocolType = 0;

        if (mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) {
            // && binds tighter than ||, so split shows when the receiver supports 4in1 and either
            // no mirroring screen or session is active, or system mirroring was gained with a
            // non-zero codec pref. Example: during mirroring with codec pref 0 the split stays
            // hidden.
            mbShowSplit = (WPSClientAdapter.mBaseStationProperty.b4in1
                    &&
                    (!(aFragment instanceof ScreenMirroringViewerFragment) && !inScreenMirroring()
                            || (WPSGlobal.bGainSysMirroring &&
                            MainApplication.getSettings().getInt(MainApplication.getInstance().getString(R.string.PREF_SCREEN_MIRRORING_IMAGE_CODEC), 0) != 0
                    ))
            );
            mCurrentSplitArea = mWpsClientAdapter.getCurrentSplitArea();
            mIsSending = (mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP);
            // Protocol type comes from this activity's property, filled at login, not from the
            // static one read above.
            mProtocolType = mBaseStationProperty.ProtocolType;
        }

        mFooterBarContext.updateFooterBarUI(mProtocolType, mIsSending, mbShowSplit, mCurrentSplitArea, id, aFragment);
    }

    /*ShortcutMenu*/
    private void setShortcutList() {
        final List functionList = getPresenterManager()
                .getFunctionImageViewList(false);
        ShortcutListMenuAdapter aShortcutListMenuAdapter = new ShortcutListMenuAdapter(
                MainActivity.this, functionList);

        mShortcutMenu.setAdapter(aShortcutListMenuAdapter);
        mShortcutMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
                                    long arg3) {
                ((ImageView) functionList.get(pos)).performClick();
                // Hidden after the click runs so the strip closes whatever the action did.
                mShortcutLayout.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Opens the layout dialog, doing nothing if it is already shown.
     */
    private View.OnClickListener mOnScreenSplitListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            if (!mLayoutDiloagContext.isShown()) {
                mLayoutDiloagContext.show();
            }
        }
    };

    /**
     * Keeps the old split area as the last success, so displayWarningDialog can roll back to it,
     * then stores the chosen area. The dialog is dismissed whichever branch runs.
     */
    private ABSLayoutDialog.onMirrorOpLayoutDialogListener onMirrorOpLayoutDialogListener = new ABSLayoutDialog.onMirrorOpLayoutDialogListener() {
        @Override
        public void onClick(View view, byte splitArea) {

            Log.d(TAG, "view's id:" + view.getId());
            mWpsClientAdapter.setLastSuccessProjectSplit(mWpsClientAdapter.getCurrentSplitArea());
            mWpsClientAdapter.setCurrentSplitArea(splitArea);

            Fragment aFragment = getFragmentManager().findFragmentById(R.id.detailLayout);
            // Only while sending does a choice take effect at once; when stopped the area is just
            // stored, and the next play click starts with it.
            if (aFragment instanceof WPSInterface && (mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED && mWpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP)) {
                if (mBaseStationProperty.ProtocolType == 30) {
                    mWpsClientAdapter.mSenderAdapter.mSenderUtil.changeLayout(splitArea);
                } else {
                    mWpsClientAdapter.mSenderAdapter.setDeviceReqForStart(false);
                    ((WPSInterface) aFragment).startPlayImage(splitArea);
                }
            }

            // Dismissed in all cases, including when the choice only took effect as stored state.
            mLayoutDiloagContext.dismiss();

        }
    };

    /**
     * Shows the previous arrow when items are scrolled off the start and the next arrow when items
     * remain past the end. Example: first 2, visible 5, total 10 gives last 7, so both arrows
     * show.
     */
    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            int lastInScreen = firstVisibleItem + visibleItemCount;
            if ((firstVisibleItem) > 0) {
                mImgViewFunctionPre.setVisibility(View.VISIBLE);

            } else {
                mImgViewFunctionPre.setVisibility(View.GONE);
            }
            if (lastInScreen < totalItemCount) {
                mImgViewFunctionNext.setVisibility(View.VISIBLE);

            } else {
                mImgViewFunctionNext.setVisibility(View.GONE);
            }

        }

    };

    /**
     * Restarts screen capture at the requested size. The old thread, projection and recorder are
     * torn down first so only one capture pipeline exists, then a new projection is built from the
     * saved permission intent and a mirroring thread sized to the recorder is started.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startMediaProjectionService(int width, int height) {
        Log.d(TAG, "MainActivity::startScreenMirroring size = " + width + "x" + height);

        // The thread is closed and interrupted but not joined, so it may still be ending while the
        // new one starts.
        if (MOPGlobal.mMirroringThread != null) {
            MOPGlobal.mMirroringThread.close();
            MOPGlobal.mMirroringThread.interrupt();
            MOPGlobal.mMirroringThread = null;
        }

        if (MOPGlobal.mMediaProjection != null) {
            MOPGlobal.mMediaProjection.stop();
            MOPGlobal.mMediaProjection = null;
        }

        if (MOPGlobal.mRecorder != null) {
            MOPGlobal.mRecorder.closeVdCap();
            MOPGlobal.mRecorder = null;
        }

        // MOPGlobal.mScreenIntent must already hold the projection permission result;
        // createMediaProjection reuses it for every attempt.
        createMediaProjection(MOPGlobal.mScreenIntent, width, height);
        // A null recorder means every size failed, so no mirroring thread is started.
        if (MOPGlobal.mRecorder == null) {
            return;
        }
        // The thread takes the recorder's actual size, which may be smaller than requested after
        // the retries below.
        MOPGlobal.mMirroringThread = new ScreenMirroringThread(this);
        MOPGlobal.mMirroringThread.setScreenMirroringSize(MOPGlobal.mRecorder.getRecorderWidth(),
                MOPGlobal.mRecorder.getRecorderHeight());
        MOPGlobal.mMirroringThread.start();
    }

    /**
     * Builds a projection and recorder at the given size, shrinking and retrying when opening the
     * capture fails. Below API 21 it returns with nothing created.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createMediaProjection(Intent data, final int width, final int height) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // RESULT_OK is passed as the result code with the saved intent, so the intent must come
        // from a granted capture request.
        MOPGlobal.mMediaProjection = mediaProjectionManager.getMediaProjection(RESULT_OK, data);

        MOPGlobal.mRecorder = new ScreenCap(width, height, 3600000, 1,
                MOPGlobal.mMediaProjection);
        try {
            MOPGlobal.mRecorder.openVdCap(width, height, 3600000, 0);
        } catch (Exception e) {
            // Both the recorder and the projection from the failed attempt are released and nulled
            // first, so after a retry only the last attempt's objects remain in MOPGlobal.
            if (MOPGlobal.mRecorder != null) {
                MOPGlobal.mRecorder.closeVdCap();
                MOPGlobal.mRecorder = null;
            }
            if (MOPGlobal.mMediaProjection != null) {
                MOPGlobal.mMediaProjection.stop();
                MOPGlobal.mMediaProjection = null;
            }
            e.printStackTrace();

            //retry with a smaller size aligned to 16
            int resizeW = (int)(width * 0.9f);
            // Rounds down, never up. For 1920 x 1080 the width becomes 1728, already a multiple of
            // 16. The height becomes 972, which drops to 960. Each failed open shrinks both sides
            // by another 10% and asks for a new projection from the same permission intent. The
            // recursion repeats until openVdCap succeeds or a side shrinks to zero.
            resizeW = (resizeW % 16 == 0 )? resizeW : (resizeW - (resizeW % 16) );
            int resizeH = (int)(height * 0.9f);
            resizeH = (resizeH % 16 == 0 )? resizeH : (resizeH - (resizeH % 16) );
            // At 0.9 per step and 16-pixel rounding, small sizes fall below 16 and round to 0,
            // which ends the retries with the recorder left null.
            if (resizeW <= 0 || resizeH <= 0) {
                return;
            }
            createMediaProjection(data, resizeW, resizeH);
        }
    }

    /**
     * Asks the mirroring thread to close and waits for it; if the wait is interrupted the
     * reference stays set.
     */
    private void stopScreenMirroringThread() {
        Log.i("AWSENDER", "stopScreenMirroringService");
        if (MOPGlobal.mMirroringThread != null) {
            try {
                MOPGlobal.mMirroringThread.close();
                MOPGlobal.mMirroringThread.join();
                MOPGlobal.mMirroringThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No items are inflated, so the options menu stays empty; returning true from both menu
     * callbacks still lets the panel open.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        return true;
    }

    /**
     * Passes each orientation event to the listener registered through
     * registerOrientationChangedEvent, returning its answer, or false when none is set.
     */
    class MyOrientationListener implements OnOrientationChangedListener {

        @Override
        public boolean onTopUp() {
            if (mOrientationChangedListener != null) {
                return mOrientationChangedListener.onTopUp();
            }
            return false;
        }

        @Override
        public boolean onBottomUp() {
            if (mOrientationChangedListener != null) {
                return mOrientationChangedListener.onBottomUp();
            }
            return false;
        }

        @Override
        public boolean onRightUp() {
            if (mOrientationChangedListener != null) {
                return mOrientationChangedListener.onRightUp();
            }
            return false;
        }

        @Override
        public boolean onLeftUp() {
            if (mOrientationChangedListener != null) {
                return mOrientationChangedListener.onLeftUp();
            }
            return false;
        }

    }
}
