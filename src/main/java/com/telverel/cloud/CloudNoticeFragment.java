/*
 * Runs the sign-in step that comes before a cloud file listing. The FragmentID argument picks the
 * service: 18 and 22 go through Google account selection, 19 through OneDrive and 17 through
 * Dropbox. Each path ends in one of two ways: startToNextFragment, which swaps this screen for the
 * detail fragment with the same ID, or popping the back stack. Google Drive goes through the
 * permission check, the account chooser and a connect step, and then continues through
 * onCheckPermissionDone and onActivityResult. OneDrive shows a login web view when it has no
 * refresh token and finishes in onAuthDone. Dropbox starts auth in onCreateView and reads the
 * result in onResume.
 */
package com.telverel.cloud;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;

public class CloudNoticeFragment extends Fragment implements OneDriveListener, GoogleDriveUtil.GoogleDriveListener{

	private GoogleDriveUtil mGoogleDriveUtil = null;
	private OneDriveUtil mOneDriveUtil = null;
	private DropboxUtil mDropboxUtil = null;
	private AlertDialog loginFailDialog;
	private AlertDialog.Builder builder;
	private WebView mWebView;

	/**
	 * Defaults to 0, which matches no case, so without arguments the fragment starts no sign-in
	 * and returns no view.
	 */
	private int fragmentID = 0;
	private String fragmentName = "";
	/**
	 * Set once an existing link is found, so onResume skips the Dropbox post-auth check.
	 */
	boolean mUserLink = false;
	/**
	 * False on the first Dropbox resume, right after auth was started. It is set true there, so
	 * the next resume, after the user returns from the auth screen, checks the result.
	 */
	boolean mIsFirstAuthenticationFailed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("AWSENDER", "CloudNoticeFragment::onCreate()");
		if (getArguments() != null) {
			fragmentID = getArguments().getInt("FragmentID");
		}
		
		switch (fragmentID) {
		case 18:
			// The login-failure dialog is built only for the Google Drive IDs, and ShowLoginFail
			// relies on it.
			builder = new AlertDialog.Builder(getActivity());
	    	loginFailDialog = builder.create();
			fragmentName = "GoogleDrive";
			mGoogleDriveUtil = GoogleDriveUtil.getInstance(getActivity());
			break;		
		case 22:
			builder = new AlertDialog.Builder(getActivity());
	    	loginFailDialog = builder.create();
			fragmentName = "GoogleDrive";
			mGoogleDriveUtil = GoogleDriveUtil.getInstance(getActivity());
			break;	
		case 19:
			fragmentName = "OneDrive";
			mOneDriveUtil = OneDriveUtil.getInstance(getActivity());
			MainActivity.getActivity().getPresenterActionBar().updateUI(19);
			break;	
		case 17:
			fragmentName = "Dropbox";
			mDropboxUtil = DropboxUtil.getInstance(getActivity());
			// An already linked Dropbox account skips the login screen directly from onCreate.
			if(mDropboxUtil.isDropBoxUserLinkOK(getActivity())) {
				mUserLink = true;
				startToNextFragment();
			}
			break;
		default:
			break;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("AWSENDER", "CloudNoticeFragment::onCreateView()");
		// Listeners are registered here and paired with releaseListener in onDestroyView.
		if(mGoogleDriveUtil != null)
			mGoogleDriveUtil.setListener(this);
		
		if(mOneDriveUtil != null)
			mOneDriveUtil.setListener(this);

		switch (fragmentID) {
		case 18:
			checkPermission();
			break;
		case 22:
			checkPermission();
			break;
		case 19:
        	// A missing or empty refresh token means OneDrive needs an interactive login, so the
        	// web view layout is returned as this fragment's view. Otherwise the fragment moves
        	// straight on.
        	String refreshToken = mOneDriveUtil.getRefreshToken();
        	if(refreshToken == null || refreshToken.isEmpty())
        	{
        		View onedriveView = inflater.inflate(R.layout.onedrive_viewer, container, false);
        		mWebView = (WebView) onedriveView.findViewById(R.id.onedriveWebView);
        		mOneDriveUtil.initOneDriveWebView(mWebView);
        		return onedriveView;
        	}
        	else
        		startToNextFragment();
			break;
		case 17:		
			// Dropbox auth is only started here; its outcome is read in onResume once the user
			// comes back.
			if(!mDropboxUtil.isDropBoxUserLinkOK(getActivity())) {
				mDropboxUtil.startAuth();
			}
			break;
		default:
			break;
		}

		// Every other path returns no view, so the fragment shows nothing while it waits for
		// results.
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("AWSENDER", "CloudNoticeFragment::onResume()");
		((MainActivity)getActivity()).refreshUI(16);

			// Dropbox trace: the first resume after startAuth only sets
			// mIsFirstAuthenticationFailed. The next resume calls CheckAuth. If getClient then
			// returns a client, it marks the session logged in and moves on, even when setLoggedIn
			// throws. With no client, it pops back.
			if(fragmentID == 17 && !mUserLink){
				if (mIsFirstAuthenticationFailed){
					mDropboxUtil.CheckAuth();
					if (mDropboxUtil.getClient() != null) {
						try {
							mDropboxUtil.setLoggedIn(true);

						} catch (IllegalStateException e) {
							mDropboxUtil.ShowMessage("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
							Log.i("AWSENDER", "Error authenticating", e);
						}
						startToNextFragment();
					}
					else if (mIsFirstAuthenticationFailed) {
						getFragmentManager().popBackStack();
					}
				}
				mIsFirstAuthenticationFailed = true;
			}
	}
	
	@Override
	public void onDestroyView() {
		Log.i("AWSENDER", "CloudNoticeFragment::onDestroyView");
        // The dialog is dismissed here so it does not outlive the fragment's view.
        if(loginFailDialog != null && loginFailDialog.isShowing()) {
        	loginFailDialog .dismiss();
        	loginFailDialog .cancel();
        }
        
        if(mGoogleDriveUtil != null)
        {
        	mGoogleDriveUtil.releaseListener();
        }
        
        if(mOneDriveUtil != null)
        {
        	mOneDriveUtil.releaseListener();
        }
        
		super.onDestroyView();
	}
	
	/**
	 * Pops this notice off the back stack first and then asks the presenter manager for the detail
	 * fragment with the same fragmentID, so the notice is not left beneath it. The argument 16 is
	 * the same value passed to refreshUI in onResume.
	 */
	private void startToNextFragment() {

		Log.i("AWSENDER", "CloudNoticeFragment::startToNextFragment fragmentID = " + fragmentID);
		((MainActivity)getActivity()).getFragmentManager().popBackStack();
		((MainActivity)getActivity()).getPresenterManager().showDetailFragment(fragmentID, 16, null); 
	}
	
	/**
	 * Dialog setup is posted to the UI thread, so this can be called from a background callback.
	 * The Exit button just leaves. The other button reopens the Google account chooser through
	 * GoogleDriveUtil and also leaves this notice.
	 */
	private void ShowLoginFail(){
		((MainActivity)getActivity()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				loginFailDialog.setTitle(getActivity().getString(R.string.STR_IDX_ERROR));
				loginFailDialog.setCancelable(false);
				loginFailDialog.setMessage(getActivity().getString(R.string.STR_IDX_CLOUD_LOGIN_ERROR2));
				loginFailDialog.setButton(getActivity().getString(R.string.STR_IDX_EXIT), new DialogInterface.OnClickListener() {									
					@Override
					public void onClick(DialogInterface dialog, int which){
						getFragmentManager().popBackStack();
					}
				});
				
				loginFailDialog.setButton2(getActivity().getString(R.string.STR_IDX_LOGIN) + getActivity().getString(R.string.STR_IDX_TITLE_SETTING), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginFailDialog.cancel();
						mGoogleDriveUtil.chooseAccount(getActivity());
						getFragmentManager().popBackStack();
					}
				});
				loginFailDialog.show();
			}
		});
	}
	
	///////////////////////////GoogleDrive/////////////////////////////////////
	
	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermission() {
		// Below API 23, GET_ACCOUNTS is granted at install time, so no runtime request is needed.
		if(Build.VERSION.SDK_INT < 23) {
	    	if(mGoogleDriveUtil.isUserLinkOK()) {
				mUserLink = true;
	    		startToNextFragment();
	    	}
	    	else
	    		chooseAccount();
	    	
	    	return;
		}
		
	        // When Android says a rationale should be shown, only a warning box appears and
	        // nothing is requested. Otherwise the outcome of the request arrives in
	        // onRequestPermissionsResult under code 110.
	        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)
	                != PackageManager.PERMISSION_GRANTED) {
	            // Should we show an explanation?
	            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
	                    Manifest.permission.GET_ACCOUNTS)) {

	                // No explanation needed, we can request the permission.
	                 requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
	                        110);
	            }
	            else
					MainActivity.getActivity().permissionMsgBox(getString(R.string.PERMISSION_WARNING_ACCOUNT));
	        } else {
	        	if(mGoogleDriveUtil.isUserLinkOK()) {
					mUserLink = true;
	        		startToNextFragment();
	        	}
	        	else
	        		chooseAccount();
	        }
	}

	/**
	 * A false result from ConnectDrive stops the flow here without any message. On success,
	 * GoogleDriveUtil.checkPermission continues it, and this fragment handles the listener steps
	 * in onCheckPermissionDone.
	 */
	private void loginGoogleDriveAccount(final String selectAccountName){
		if(mGoogleDriveUtil.ConnectDrive(selectAccountName))
			mGoogleDriveUtil.checkPermission();
	}
	
	/**
	 * The chooser lists only accounts of the two Google types and returns the chosen name to
	 * onActivityResult under request code 111.
	 */
	private void chooseAccount(){
		AccountManager accountManager = AccountManager.get(getActivity());
	    
	    startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
	            new String[] {"com.google","com.google.android.legacyimap"}, false, null, null, null, null), 111);
	}

	@Override
	public void onCheckPermissionDone(int step, Intent intent) {
		Log.i("AWSENDER", "CloudNoticeFragment onCheckPermissionDone");
		
		// Step 1 hands over an intent to launch; its result returns in onActivityResult under code
		// 0. Step 2 saves the account name, then for ID 22 only returns to the previous screen and
		// for other IDs opens the listing. Step 3 returns. Any other step value is ignored.
		if(step == 1)
			startActivityForResult(intent, 0);
		else if(step == 2){
			String loggedName;
			loggedName = mGoogleDriveUtil.getAccountName();
			mGoogleDriveUtil.setLoggedName(loggedName);
			if(fragmentID == 22){
				getFragmentManager().popBackStack();
			} else {

				startToNextFragment();
			}
		}
		else if(step == 3)
			getFragmentManager().popBackStack();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result){ 
		Log.i("AWSENDER", "CloudNoticeFragment onActivityResult");
		// -1 is Activity.RESULT_OK. For code 0, success stores the account name and moves on,
		// while a cancel or failure shows the login error and returns.
		if(requestCode == 0) { 
			if(resultCode == -1) {	
				String loggedName;
			    	loggedName = mGoogleDriveUtil.getAccountName();
			    	mGoogleDriveUtil.setLoggedName(loggedName);
					startToNextFragment();
			} else {	
				mGoogleDriveUtil.showMessage(getString(R.string.STR_IDX_CLOUD_LOGIN_ERROR));
				getFragmentManager().popBackStack();
			}
		}
		else if(requestCode == 111)
		{
			// A picked account goes to loginGoogleDriveAccount; backing out of the chooser leaves
			// the notice.
			if(resultCode == -1)
				loginGoogleDriveAccount(result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			else
				getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch(requestCode) {
			case 110:
				// An empty grantResults array, which Android delivers when the request is
				// interrupted, counts as denied and shows the warning.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					chooseAccount();
				} else {
					MainActivity.getActivity().permissionMsgBox(getString(R.string.PERMISSION_WARNING_ACCOUNT));
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Listing and download results are not used on this sign-in screen.
	 */
	@Override
	public void onDownloadDone(boolean status, String compressedRAW, Exception e) {
	}

	@Override
	public void onGetListDone(boolean status, Exception e,
			ArrayList<DriveFileInfo> driveList) {
	}
	
	@Override
	public void onAuthDone(boolean authDone, Exception e) {
		Log.i("AWSENDER", "CloudNoticeFragment::onAuthDone()");
		
		// Success needs both the flag and no exception; anything else returns to the previous
		// screen.
		if(authDone && e == null)
			startToNextFragment();
		else
			getFragmentManager().popBackStack();
	}
	
}
