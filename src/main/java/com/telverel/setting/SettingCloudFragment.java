/*
 * A settings screen with one checkbox each for Dropbox, Google Drive and OneDrive, whose ticks
 * mirror whether each account is linked. Turning a box on never ticks it directly: the listener
 * returns false and starts a sign-in step. That step is either Dropbox auth or a detail screen
 * opened through PresenterManager. The box is ticked later by onResume, onCheckPermissionDone,
 * onActivityResult or onAuthDone once the service reports success. Turning a box off unlinks the
 * account and lets the change through.
 */
package com.telverel.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import com.telverel.cloud.DriveFileInfo;
import com.telverel.cloud.DropboxUtil;
import com.telverel.cloud.GoogleDriveUtil;
import com.telverel.cloud.OneDriveListener;
import com.telverel.cloud.OneDriveUtil;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;

public class SettingCloudFragment extends PreferenceFragment implements OneDriveListener, GoogleDriveUtil.GoogleDriveListener{
    private PresenterManager mPresenterManager = null;
    /**
     * Marks the OneDrive request in progress: 1 after the user asks to link, 2 after the user asks
     * to unlink, and 0 once onAuthDone has taken it.
     */
    private int isOneDriveLogin = 0;
    private DropboxUtil mDropboxUtil = null;
    private GoogleDriveUtil mGoogleDriveUtil = null;
    private OneDriveUtil mOneDriveUtil = null;
    private CheckBoxPreference mPreDropbox = null;
    private CheckBoxPreference mPreGoogledrive = null;
    private CheckBoxPreference mPreOnedrive = null;
    /**
     * Set when Dropbox auth starts so that the next onResume checks the auth result. It is cleared
     * at the end of every onResume.
     */
    boolean isAuthAccount = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.setting_cloud);
        mDropboxUtil = DropboxUtil.getInstance(getActivity());
        mGoogleDriveUtil = GoogleDriveUtil.getInstance(getActivity());
        mOneDriveUtil = OneDriveUtil.getInstance(getActivity());
        // The hosting activity must be MainActivity, or this cast throws.
        mPresenterManager = ((MainActivity)getActivity()).getPresenterManager();

        // These keys come from string resources and must match the keys in setting_cloud, or
        // findPreference returns null and the listener calls below fail.
        mPreDropbox = (CheckBoxPreference) findPreference(getString(R.string.PREF_CLOUD_DROPBOX));
        mPreGoogledrive = (CheckBoxPreference) findPreference(getString(R.string.PREF_CLOUD_GOOGLE_DRIVE));
        mPreOnedrive = (CheckBoxPreference) findPreference(getString(R.string.PREF_CLOUD_ONE_DRIVE));

        mPreDropbox.setOnPreferenceChangeListener(mOnLinkDropboxPreferenceChangeListener);
        mPreGoogledrive.setOnPreferenceChangeListener(mOnLinkGoogleDrivePreferenceChangeListener);
        mPreOnedrive.setOnPreferenceChangeListener(mOnLinkOneDrivePreferenceChangeListener);
        isAuthAccount = false;
    }

    Preference.OnPreferenceChangeListener mOnLinkDropboxPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning false rejects the change, so the box stays unticked until sign-in is
            // confirmed. Returning true lets the unticked state be saved.
            if((boolean) newValue) {
                //dropbox  on
                if(!mPresenterManager.isNetworkAvailable()) {
                    Log.i("AWSENDER","CloudPreferenceFragment isNetworkAvailable fail");
                    Toast.makeText(getActivity(), getString(R.string.STR_IDX_CLOUD_LOGIN_ERROR), Toast.LENGTH_SHORT).show();
                    return false;
                }else {
                    Log.i("AWSENDER", "CloudPreferenceFragment dropbox ON ");
                    // This flag is set before startAuth so that onResume knows to run CheckAuth.
                    isAuthAccount = true;
                    mDropboxUtil.startAuth();
                    return false;
                }
            }else{
                //dropbox off
                Log.i("AWSENDER","CloudPreferenceFragment dropbx OFF ");
                mDropboxUtil.logOut(getActivity());
                return true;
            }
        }
    };

    Preference.OnPreferenceChangeListener mOnLinkGoogleDrivePreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if((boolean) newValue) {
                if(!mPresenterManager.isNetworkAvailable())
                {
                    Log.i("AWSENDER","CloudPreferenceFragment isNetworkAvailable fail");
                    Toast.makeText(getActivity(), getString(R.string.STR_IDX_CLOUD_LOGIN_ERROR), Toast.LENGTH_SHORT).show();

                    return false;
                }else{
                    Log.i("AWSENDER", "CloudPreferenceFragment GoogleDrive ON ");
                    Bundle b = new Bundle();
                    b.putInt("FragmentID", 22);
                    // Opens a detail screen with FragmentID 22 in the bundle. The box is ticked
                    // later from onCheckPermissionDone or onActivityResult.
                    mPresenterManager.showDetailFragment(16, 22, b);
                    return false;
                }
            }else{
                //googledrive off
                Log.i("AWSENDER","CloudPreferenceFragment GoogleDrive OFF ");
                // Unlinking Google Drive here only clears the stored account name.
                mGoogleDriveUtil.setLoggedName("");
                return true;
            }
        }
    };

    Preference.OnPreferenceChangeListener mOnLinkOneDrivePreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if((boolean) newValue) {
                //onedrive on
                if(!mPresenterManager.isNetworkAvailable())
                {
                    Log.i("AWSENDER","CloudPreferenceFragment isNetworkAvailable fail");
                    Toast.makeText(getActivity(), getString(R.string.STR_IDX_CLOUD_LOGIN_ERROR), Toast.LENGTH_SHORT).show();

                    return false;
                }else {
                    Log.i("AWSENDER", "CloudPreferenceFragment OneDrive ON ");
                    // Records a link request so that onAuthDone treats its result as a sign-in.
                    isOneDriveLogin = 1;
                    Bundle b = new Bundle();
                    b.putInt("FragmentID", 19);
                    // The same screen call as for Google Drive, but with FragmentID 19 in the
                    // bundle.
                    mPresenterManager.showDetailFragment(16, 22, b);
                    return false;
                }
            }else{
                //onedrive off
                Log.i("AWSENDER", "CloudPreferenceFragment OneDrive OFF ");
                // Marks an unlink request, then clears the login flag, the box and the refresh
                // token at once, without waiting for onAuthDone.
                isOneDriveLogin = 2;
                mOneDriveUtil.setLoggedIn(false);
                mPreOnedrive.setChecked(false);
                mOneDriveUtil.setRefreshToken("");
                return true;
            }
        }
    };

    /**
     * On every resume, refreshes the activity UI with 22 and resets all three boxes to each
     * service's current link state, overriding earlier ticks.
     */
    @Override
    public void onResume() {
        ((MainActivity)getActivity()).refreshUI(22);

        if(mDropboxUtil.isDropBoxUserLinkOK(getActivity())){
            mPreDropbox.setChecked(true);
        }else{
            mPreDropbox.setChecked(false);
        }

        // Registered here and released in onDestroy. Results arrive through GoogleDriveListener
        // and OneDriveListener.
        mGoogleDriveUtil.setListener(this);
        if(mGoogleDriveUtil.isUserLinkOK()){
            mPreGoogledrive.setChecked(true);
        }else{
            mPreGoogledrive.setChecked(false);
        }

        mOneDriveUtil.setListener(this);

        if(mOneDriveUtil.isUserLinkOK()){
            mPreOnedrive.setChecked(true);
        }else{
            mPreOnedrive.setChecked(false);
        }

        // Handle authorization code if the user authorizes access.
        if(isAuthAccount){
            // This runs only on the first resume after startAuth. A non-null client after
            // CheckAuth counts as a successful Dropbox link, so the account is marked logged in
            // and the box is ticked.
            mDropboxUtil.CheckAuth();
            if (mDropboxUtil.getClient() != null) {
                try {
                    mDropboxUtil.setLoggedIn(true);
                    mPreDropbox.setChecked(true);
                } catch (IllegalStateException e) {
                    // An IllegalStateException while marking the login is shown to the user and
                    // logged, and the box keeps the state set above.
                    mDropboxUtil.ShowMessage("Couldn't authenticate with Dropbox:"
                            + e.getLocalizedMessage());
                    Log.i("AWSENDER", "Error authenticating", e);
                }
            }
        }



        // Cleared in every case so a later resume does not repeat the auth check.
        isAuthAccount = false;
        super.onResume();
    }

    /**
     * Download and list results are not used on this screen.
     */
    @Override
    public void onDownloadDone(boolean isOk, String filename, Exception ex) {
    }

    @Override
    public void onGetListDone(boolean isOk, Exception ex, ArrayList<DriveFileInfo> Info) {
    }

    @Override
    public void onCheckPermissionDone(final int result, final Intent intent){
        Log.i("AWSENDER", "CloudPreferenceFragment GoogleDrive onCheckPermissionDone");
        // Result 1 carries an intent that is started with request code 0, and its answer arrives
        // in onActivityResult. Result 2 ticks the Google Drive box, result 3 unticks it, and any
        // other value changes nothing. Checkbox changes are posted through runOnUiThread.
        if(result == 1) {
            startActivityForResult(intent, 0);
        }else {
            ((MainActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(result == 2) {
                        setGoogleDriveCheck(true);
                    }else if( result ==3){
                        setGoogleDriveCheck(false);
                    }
                }
            });
        }
    }

    @Override
    public void onAuthDone(final boolean isOk,Exception e) {
            Log.i("AWSENDER", "CloudPreferenceFragment OneDrive onAuthDone");
            // The state is copied first because the field is reset to 0 right after posting,
            // possibly before the runnable runs.
            final int loginState = isOneDriveLogin;
            ((MainActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Case 1 ticks or unticks the box according to isOk. Case 2 logs out only on
                    // success but unticks the box either way. State 0, meaning no request was
                    // pending, changes nothing.
                    switch (loginState) {
                        case 1:
                            //onedrive on
                            if (isOk) {
                                mOneDriveUtil.setLoggedIn(true);
                                mPreOnedrive.setChecked(true);
                            }else{
                                mOneDriveUtil.setLoggedIn(false);
                                mPreOnedrive.setChecked(false);
                            }
                            break;
                        case 2:
                            //onedrive off
                            if (isOk) {
                                mOneDriveUtil.LogOut();
                                mOneDriveUtil.setLoggedIn(false);
                                mPreOnedrive.setChecked(false);
                            }else{
                                mOneDriveUtil.setLoggedIn(false);
                                mPreOnedrive.setChecked(false);
                            }
                            break;
                    }
                }
            });
            isOneDriveLogin = 0;
    }


    /**
     * On success, stores the account name from GoogleDriveUtil and ticks the box. On failure,
     * clears the name and unticks the box.
     */
    private void setGoogleDriveCheck(boolean isOK){
        Log.i("AWSENDER", "CloudPreferenceFragment setGoogleDriveCheck");
        String strAccountName = mGoogleDriveUtil.getAccountName();

        if(isOK){
            mGoogleDriveUtil.setLoggedName(strAccountName);
            mPreGoogledrive.setChecked(true);
        }else{
            mGoogleDriveUtil.setLoggedName("");
            mPreGoogledrive.setChecked(false);
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i("AWSENDER", "CloudPreferenceFragment onActivityResult");
        ((MainActivity) getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // Only request code 0, the code used in onCheckPermissionDone, is handled. RESULT_OK
            // counts as a successful link, and any other result code counts as a failure.
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    setGoogleDriveCheck(true);
                } else {
                    setGoogleDriveCheck(false);
                }
            }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops the listeners set in onResume so the shared util instances stop calling back into
        // this fragment after it is destroyed.
        mGoogleDriveUtil.releaseListener();
        mOneDriveUtil.releaseListener();
        super.onDestroy();
    }
}
