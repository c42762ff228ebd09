package com.telverel.screenmirroring;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.screenmirroring.mvvm.MediaPjScreenCap;
import com.telverel.screenmirroring.mvvm.MirroringViewModel;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSInterface;

/**
 * Screen mirroring page (fragment id 4). It gives the activity's MediaProjection capture model to
 * the mirroring view model, and the footer's play button starts and stops the mirroring through
 * WPSInterface. Mirroring goes on after leaving this page; elsewhere the footer tells the user to
 * come back here to stop it. This fragment is no WPSListener, so the activity hands the session
 * callbacks (login done, start or stop from the receiver, connection closed) to the view model.
 */
public class ScreenMirroringViewerFragment extends Fragment implements WPSInterface {

	private MirroringViewModel mMirroringViewModel = null;
	private WPSClientAdapter mWPSClientAdapter = null;
	private boolean mStopPlayImageOnDestroyView = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mWPSClientAdapter = WPSClientAdapter.getInstance(getActivity());
		mMirroringViewModel = ((MainActivity) getActivity()).getScreenMirroringVM();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// What is sent is the phone screen itself, so the page only shows the mirroring icon.
		ImageView icon = new ImageView(getActivity());
		icon.setImageResource(R.drawable.vitali_ico_mirroring);
		icon.setScaleType(ImageView.ScaleType.CENTER);
		return icon;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(MOPGlobal.szLogTag, "ScreenMirroringViewerFragment::onResume()");
		useScreenCapModel();
		((MainActivity) getActivity()).refreshUI(4);
	}

	/**
	 * Leaving while not mirroring drops the idle capture model, so that the other pages' starts
	 * are not taken for a running mirroring.
	 */
	@Override
	public void onDestroyView() {
		if (mStopPlayImageOnDestroyView && mMirroringViewModel != null
				&& !((MainActivity) getActivity()).inScreenMirroring()
				&& mMirroringViewModel.getImgCapModel() instanceof MediaPjScreenCap) {
			mMirroringViewModel.stopImgCap(true);
		}
		mStopPlayImageOnDestroyView = true;
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		((MainActivity) getActivity()).isRemoveAllFragmentsDone();
		super.onDetach();
	}

	private void useScreenCapModel() {
		mMirroringViewModel.setFragmentId(4);
		if (!(mMirroringViewModel.getImgCapModel() instanceof MediaPjScreenCap)) {
			mMirroringViewModel.setImgCapModel(((MainActivity) getActivity()).getScreenCapModel());
		}
	}

	/**
	 * The view model asks for the screen capture permission, negotiates the size with the
	 * receiver and sends from its own thread.
	 */
	@Override
	public void startPlayImage(byte splitArea) {
		Log.i(MOPGlobal.szLogTag, "ScreenMirroringViewerFragment::startPlayImage split = " + splitArea);
		useScreenCapModel();
		mMirroringViewModel.startMirroring(splitArea);
	}

	@Override
	public void startLongClickPlayImage() {
		useScreenCapModel();
		mWPSClientAdapter.setIsStartSend(false);
		mMirroringViewModel.startMirroring((byte) 0);
	}

	@Override
	public void stopPlayImage() {
		Log.i(MOPGlobal.szLogTag, "ScreenMirroringViewerFragment::stopPlayImage");
		mMirroringViewModel.stopMirroring();
	}

	/**
	 * Play was pressed while disconnected: the view model starts mirroring when the login is done,
	 * so it has to hold the screen capture model by then.
	 */
	@Override
	public void setAutoPlay() {
		useScreenCapModel();
	}

	@Override
	public void setDontStopPlayImageBeforeOnDestroyView() {
		mStopPlayImageOnDestroyView = false;
	}
}
