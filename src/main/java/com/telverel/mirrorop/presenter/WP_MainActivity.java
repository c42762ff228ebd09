package com.telverel.mirrorop.presenter;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;

import com.telverel.screenmirroring.wps.OrientationManager;

/**
 * The host activity of every screen, started by SplashActivity and by the notification (single
 * top). It sets the main layout up, opens the home screen or the screen saved before, and opens a
 * file handed over in the attachment extra.
 */
public class WP_MainActivity extends MainActivity {

	/**
	 * When set, the next presenting screen starts playing on its own (a start asked for by the
	 * receiver under conference control) and clears it.
	 */
	public boolean isConferenceControlPlay = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(MOPGlobal.szLogTag, "WP_MainActivity::onCreate");
		setContentView(R.layout.main);
		// The receivers' table (favourites, login counts) is opened once for every screen.
		if (MOPGlobal.m_ReceiverDB == null || !MOPGlobal.m_ReceiverDB.isOpen()) {
			MOPGlobal.m_DBHelper = new DBHelper(this);
			MOPGlobal.m_ReceiverDB = MOPGlobal.m_DBHelper.getWritableDatabase();
		}
		initEnvironment(savedInstanceState);

		if (savedInstanceState == null) {
			getPresenterManager().showDetailFragment(3, -1, null);
			startNextFragmentByNewIntent(getIntent());
		} else if (getFragmentManager().findFragmentById(R.id.detailLayout) == null) {
			// The fragment manager brings the screens back itself after a restart; the saved id
			// is opened only when nothing came back.
			int fragmentID = savedInstanceState.getInt(STATE_CURRENT_FRAGMENT, 3);
			getPresenterManager().showDetailFragment((fragmentID < 0) ? 3 : fragmentID, -1, null);
		}

		OrientationManager.startListening(new MyOrientationListener(), this);
	}

	/**
	 * An intent that arrived while paused is handled here, once the fragments may change again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mTempSaveIntent != null) {
			startNextFragmentByNewIntent(mTempSaveIntent);
		}
	}

	/**
	 * Back at the home screen, or on the last page, asks whether to quit; otherwise goes back one
	 * page of the (framework) fragment back stack.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();
		if (getCurrentFragmentID() == 3 || fm.getBackStackEntryCount() <= 1) {
			showExitAppDialog();
		} else if (!fm.popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(MOPGlobal.szLogTag, "WP_MainActivity::onDestroy");
		OrientationManager.stopListening();
		super.onDestroy();
	}
}
