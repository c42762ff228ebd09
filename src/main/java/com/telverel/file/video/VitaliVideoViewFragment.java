/*
 * Shows one video from a local folder (thumbnail, title, position and duration) and drives its
 * playback on a remote receiver through WPSClientAdapter. onCreate or onResume put the chosen path
 * and index into the mTemp fields, and refreshUI turns them into folder_path, video_path and
 * video_index. setVideo then loads the folder's list off the main thread, fills the views and may
 * start play at once. Footer, seek bar and login events reach VideoControl, which runs adapter
 * calls on worker threads. Adapter callbacks then set the static isPlay, isPause and isStop flags,
 * start or stop the one-second Timer, and post UI work to two Handlers.
 */
package com.telverel.file.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telverel.actionbar.ActionBar;
import com.telverel.file.photo.RoundImageView;
import com.telverel.footerbar.FooterBar;
import com.telverel.footerbar.FooterBarBase;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.util.WPSException;
import com.telverel.wpstool.VideoEventListener;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSInterface;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * HandlerLeak is suppressed because the two Handlers, the CountDownTimer and the listeners are
 * anonymous inner classes that hold this fragment.
 */
@SuppressLint(
{ "NewApi", "HandlerLeak", "InflateParams" })
public class VitaliVideoViewFragment extends Fragment implements
		VideoEventListener, WPSListener, MainActivity.OnVitaliActionBarListener,
		FooterBarBase.OnVideoListener, WPSInterface, ViewTreeObserver.OnGlobalLayoutListener
{

	// message
	static final int				WHAT_WPS_ERR			= 1;
	// These are message codes for VideoHandle. The same values serve as VideoControl's control
	// argument and as AlertMessage's reason, which error messages carry in arg1.
	static final int				WHAT_ADAPTER			= 2;
	static final int				WHAT_VIDEO_PLAY			= 3;
	static final int				WHAT_VIDEO_PAUSE		= 4;
	static final int				WHAT_VIDEO_STOP			= 5;
	static final int				WHAT_VIDEO_MUTE			= 7;
	static final int				WHAT_VIDEO_VOL			= 8;
	static final int				WHAT_VIDEO_SEEK			= 9;
	static final int				WHAT_VIDEO_TIME			= 10;
	static final int				WHAT_VIDEO_ERR			= 11;
	static final int				WHAT_GET_VOL			= 12;
	static final int				WHAT_SET_UI_STATUS_PLAY	= 13;
	static final int				WHAT_SET_UI_STATUS_PAUSE= 14;
	// These two codes are only used as AlertMessage reasons, so the alert also resets local play
	// state.
	static final int				WHAT_DLNA_UNSUPPORT		= 15;
	static final int				WHAT_DISCONNECT			= 16;

	// The flags are static, so every instance shares them and they outlive the fragment. initFlags
	// resets four of them in onCreate, but not isPlayPressed or mAutoPlay.
	private static Boolean					isDLNA					= false;
	// isPlay and isPause follow the receiver's state and are set by the play and pause-resume
	// callbacks. isStop marks a stop this side asked for, so onStop and onStopVideoDone know to
	// reset the UI.
	private static Boolean					isPlay;
	private static Boolean					isPause;
	private static Boolean					isStop;
	//for onKeyUp, if it is true, we will not call stopPlayVideo() when onStop received.
	private static Boolean					isPlayPressed			= false;
	// Set by onResume when a receiver is connected and the screen is not mirrored, or by
	// setAutoPlay. It is consumed by setVideo's onPostExecute and onLoginDone, and cleared by
	// onPlayVideoDone or a failed PLAY.
	private static Boolean					mAutoPlay				= false;

	// Holds the incoming selection until refreshUI copies it and resets it. An index of -1 means
	// no index was given. setVideo later writes the current index back into mTempVideoIndex.
	public String							mTempFolderPath			= "";
	public String							mTempVideoPath			= "";
	public int								mTempVideoIndex			= -1;

	// The selection that setVideo resolves against the folder's video list.
	private String							folder_path				= "";
	private String							video_path				= "";
	private int								video_index				= 0;
	// Set to 0 when the adapter reports a negative maximum, and to 100 while disconnected.
	private int								volMax					= 0;
	// Holds the last onStop reason. A successful play or pause-resume sets it back to 0.
	private int								stopReason				= 0;
	// The level WHAT_VIDEO_VOL sends. It is set by setVolumeStatus or read back from the receiver
	// after a PLAY.
	private int								volLevel				= 0;
	// The last layout size onGlobalLayout acted on. Starting at 0 means the first measured size
	// always triggers a re-inflate.
	private int								viewerWidth				= 0;
	private int								viewerHeight			= 0;

	// The entry being played. PLAY sends its filePath, and the Timer counts up to its time.
	private static VideoInfoList			videoInfo;
	// Stays null until setVideo's first successful load.
	private ArrayList<VideoInfoList>		videoList				= null;

	private TextView						tv_video_title, tv_video_time,
			tv_video_duration;
	private RoundImageView					iv_video;
	private SeekBar							sb_video;

	private VideoSearch						v_search				= null;

	private FooterBar						mFooterBar;
	private ActionBar						mActionBar;
	private LinearLayout					mVideoViewLayout				= null;

	// Cached thumbnail, reused by showVideoImage when it redraws without a new index.
	private Bitmap							pic						= null;
	private Activity						mActivity				= null;
	private Bundle							mBundle;
	WPSClientAdapter						mWps					= null;
	PresenterManager						mPresenterManager		= null;
	// Non-null while ticking. stopTimer cancels it and clears it.
	private Timer							mTimer;

	// Created once, then hidden rather than dismissed so it can be shown again. onDestroy
	// dismisses it.
	private ProgressDialog					pdLoad					= null;

	// progress bar
	static final int						WHAT_SHOW_PROGRESS_DIALOG	= 0;
	// These codes go only to mProgressBarHandler, so HIDE sharing the value 1 with WHAT_WPS_ERR
	// does not clash with VideoHandle messages.
	static final int						WHAT_HIDE_PROGRESS_DIALOG	= 1;
	static final int						WHAT_INIT_VIEW			= 0;

	@Override
	public void onCreate(Bundle savedState)
	{

		super.onCreate(savedState);
		Log.d("AWSENDER", "VitaliVideoViewFragment onCreate");

		// The host activity must be a MainActivity; the cast fails otherwise.
		mPresenterManager = ((MainActivity) getActivity())
				.getPresenterManager();

		// Starts with an empty entry, so videoInfo is non-null before the list loads.
		videoInfo = new VideoInfoList();
		if (getArguments() != null)
		{

			Bundle b = getArguments();
			mTempVideoPath = b.getString("file_path");
			mTempVideoIndex = b.getInt("position");

		}
		// isDLNA is cleared here and read again in setVideo's background task and in onLoginDone.
		initFlags();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		mActionBar = (ActionBar) ((MainActivity) getActivity())
				.getPresenterActionBar();
		mFooterBar = (FooterBar) ((MainActivity) getActivity())
				.getPresenterFooterBar();

		((MainActivity) getActivity()).setOnVitaliActionBarListener(this);
		mFooterBar.setOnVideoFunctionClickCallback(this);
		// Status 0 is the stopped state used after every stop. VideoHandle sets 1 on play and 2 on
		// pause.
		mFooterBar.setVideoPlayStatus(0);

		mWps = WPSClientAdapter.getInstance(getActivity());
		// Registers this fragment for the adapter's play, stop and pause callbacks. The back-key
		// listener removes it again.
		mWps.setVideoListener(this);
		mWps.DLNAinitialize();

		View view = inflater.inflate(R.layout.vitali_video_view_layout,
				container, false);
		
		// Binds the view fields and registers the layout listener that can later re-inflate this
		// same layout.
		setContextById(view);

		((MainActivity) getActivity())
				.setOnBackKeyPressListener(mOnBackKeyPressListener);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// v_search and mActivity are set only here, after onCreateView, and onResume relies on
		// mActivity.
		v_search = VideoSearch.getInstance(getActivity());
		mActivity = this.getActivity();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A bundle given through setBundle overrides the arguments, and it stays set, so every
		// resume applies it again.
		if (getBundle() != null)
		{
			Bundle b = getBundle();
			mTempVideoPath = b.getString("file_path");
			mTempVideoIndex = b.getInt("position");
			
			Log.d("AWSENDER", "VitaliVideoViewFragment onResume, bundle video=" + mTempVideoPath);
		}

		// Auto-play is chosen only when the adapter is neither disconnected nor stopped and the
		// activity is not screen mirroring.
		if(mWps.getStatus()!= WPSManager.STATUS.STATUS_DISCONNECTED && mWps.getStatus() != WPSManager.STATUS.STATUS_STOP  && !((MainActivity) mActivity).inScreenMirroring())
		{
			mAutoPlay = true;
		}
		Log.d("AWSENDER", "VitaliVideoViewFragment onResume, video=" + mTempVideoPath + ", is support dlna = " + isDLNA + ", is auto play = " + mAutoPlay);
		refreshUI();
	}

	@Override
	public void onDestroyView()
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment::onDestroyView");
		mFooterBar.setOnVideoFunctionClickCallback(null);
		// Removes the listener from the layout bound by the latest setContextById, which
		// onGlobalLayout may have replaced.
		mVideoViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment::onDestroy");
		// Stopping the Timer here prevents WHAT_VIDEO_TIME posts into views that are going away.
		stopTimer();
		if (pdLoad != null)
		{
			pdLoad.dismiss();
			pdLoad = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		((MainActivity) getActivity()).isRemoveAllFragmentsDone();

		super.onDetach();
	}

	private void initFlags()
	{
		isPlay = false;
		isPause = false;
		isStop = false;

		isDLNA = false;
	}

	public void refreshUI()
	{

		// An empty path leaves the previous selection in place. The path must contain a "/",
		// because the folder is everything before the last one; for example,
		// "/sdcard/Movies/a.mp4" gives "/sdcard/Movies".
		if (this.mTempVideoPath.length() > 0)
		{
			folder_path = "";
			video_path = this.mTempVideoPath;
			folder_path = video_path.substring(0,
					video_path.lastIndexOf("/"));

			// A negative index keeps the old video_index. setVideo may still replace it by
			// matching video_path in the list.
			if (this.mTempVideoIndex >= 0)
			{
				video_index = this.mTempVideoIndex;
			}
		}

		Log.d("AWSENDER", "VitaliVideoViewFragment refreshUI, folder=" + mTempFolderPath
				+ ", video=" + mTempVideoPath + ", index=" + mTempVideoIndex);

		((MainActivity) getActivity())
				.refreshUI(14);

		// setVideo only starts an AsyncTask, so the resets below happen before the list loads.
		// onPostExecute sets mTempVideoIndex again afterwards.
		setVideo();

		mTempFolderPath = "";
		mTempVideoPath = "";
		mTempVideoIndex = -1;
	}

	// Called from onCreateView and again after onGlobalLayout re-inflates. Each time it rebinds
	// every view field to the new views and adds the layout listener again.
	private void setContextById(View view)
	{
	
		mVideoViewLayout = (LinearLayout) view
				.findViewById(R.id.video_view_layout);
		sb_video = (SeekBar) view.findViewById(R.id.sb_play);
		iv_video = (RoundImageView) view.findViewById(R.id.video_thumb_round);
		tv_video_title = (TextView) view.findViewById(R.id.tv_video_title);
		tv_video_time = (TextView) view.findViewById(R.id.tv_video_time);
		tv_video_duration = (TextView) view
				.findViewById(R.id.tv_video_duration);

		sb_video.setOnSeekBarChangeListener(sb_video_Listener);
		setThumbnailLayout(view, iv_video);
		mVideoViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

	}

	// Makes the thumbnail's frame and image square, taking both sides from dimension resources.
	private void setThumbnailLayout(View base, ImageView image)
	{
		int thumb_layout_size = (int) this.getActivity().getResources().getDimension(R.dimen.VITALI_VIDEO_THUMB_LAYOUT_SIZE);
		int thumb_image_size = (int) this.getActivity().getResources().getDimension(R.dimen.VITALI_VIDEO_THUMB_IMG_SIZE);

		
		LinearLayout l = (LinearLayout) base.findViewById(R.id.video_thumb_Layout);
		l.getLayoutParams().width = thumb_layout_size;
		l.getLayoutParams().height = thumb_layout_size;
		
		image.getLayoutParams().width = thumb_image_size;
		image.getLayoutParams().height = thumb_image_size;
	}

	// With isFirstImage it loads entry index from videoList and makes it current, resetting time
	// and progress. Otherwise it redraws the cached pic and videoInfo and leaves time text and
	// progress alone. videoList must already be loaded.
	private void showVideoImage(int index, boolean isFirstImage)
	{

		Log.d("AWSENDER", "VitaliVideoViewFragment showVideoImage=" + index);

		getMaxVol();

		iv_video.setBackgroundColor(Color.BLACK);
		iv_video.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (isFirstImage)
		{

			pic = v_search.getThumbnail( videoList.get(index).filePath,
					1);

			iv_video.setImageBitmap(pic);
			tv_video_title.setText(videoList.get(index).name);
			tv_video_time.setText("00:00:00");
			sb_video.setMax((int) videoList.get(index).time);
			sb_video.setProgress(0);
			tv_video_duration.setText("/" + videoList.get(index).duration);

			videoInfo = videoList.get(index);
			mTempVideoIndex = index;

		}
		else
		{

			iv_video.setImageBitmap(pic);
			tv_video_title.setText(videoInfo.name);
			sb_video.setMax((int) videoInfo.time);
			tv_video_duration.setText("/" + videoInfo.duration);
		}
	}

	private void getMaxVol()
	{
		if (mWps.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED)
		{
			// A negative result from the adapter is stored as 0 so the footer never gets a
			// negative maximum.
			if ((volMax = mWps.GetMaxVolLevel()) < 0)
			{
				volMax = 0;
			}
		}
		else
		{
			volMax = 100;
		}
		Log.d("AWSENDER", "VitaliVideoViewFragment Get Max Volume = " + volMax);
	}

	private void playVideo()
	{

		try
		{
			// The spinner shown here is hidden later by VideoTimer, a result callback or an error
			// path.
			if (isDLNA)
			{
				mProgressBarHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
				Log.d("AWSENDER", "VitaliVideoViewFragment Play Click to" + (isPlay ? "Pause" : "Play"));

				// PauseResumeVideoFile toggles, so it both pauses when playing and resumes when
				// paused; only the idle state sends PLAY, which starts the file over. Callers such
				// as setPlayStatus set isPlay and isPause first to choose the branch.
				if (isPlay)
				{
					VideoControl(WHAT_VIDEO_PAUSE);
				}
				else
				{
					getView().setKeepScreenOn(true);
					if (isPause)
					{
						VideoControl(WHAT_VIDEO_PAUSE);
					}
					else
					{
						VideoControl(WHAT_VIDEO_PLAY);
					}
				}
			}
			else
			{
				// Without DLNA support, the error carries WHAT_DLNA_UNSUPPORT in arg1, so
				// AlertMessage treats it as a reason to reset local state.
				mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				Message msgstr = new Message();
				msgstr.what = WHAT_VIDEO_ERR;
				msgstr.arg1 = WHAT_DLNA_UNSUPPORT;
				msgstr.obj = this.getString(R.string.STR_IDX_DLNA_UNSUPPORT);
				VideoHandle.sendMessage(msgstr);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
		}
	}

	// With isStopByClient set it also tells the receiver to stop. Without it, only the local UI is
	// reset, for when the receiver has already stopped. The spinner shown here is hidden by the
	// caller or by a stop callback.
	private void stopPlayVideo(boolean isStopByClient)
	{
		
		Log.d("AWSENDER", "VitaliVideoViewFragment stopPlayVideo");

		try
		{
			mProgressBarHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
			
			if (isStopByClient)
			{
				VideoControl(WHAT_VIDEO_STOP);
			}
			
			getView().setKeepScreenOn(false);	
			stopTimer();
			// Cancelling skips onFinish, so isPlayPressed keeps whatever value it has now.
			mPlayCountDownTimer.cancel();
			isPlay = false;
			isPause = false;
			mFooterBar.setVideoPlayStatus(0);
			tv_video_time.setText("00:00:00");
			sb_video.setProgress(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
		}
	}

	// The first tick comes one second after scheduling, then one per second. A negative start is
	// clamped to 0. Hiding the spinner here ends the wait that a seek or resume began.
	private void VideoTimer(int start, float time)
	{

		int total = (int) time;
		mTimer = new Timer();
		if (start < 0)
			start = 0;
		mTimer.schedule(playTimerTask(start, total), 1000, 1000);
		mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
	}

	// t_time is the local position, advanced once per tick, and i counts ticks for the resync. For
	// example, with start 30 and total 120, ticks post 30, 31, 32 and 33. Tick 5 reads the
	// receiver; if it reports 35, it posts 35 and counts on from there.
	private TimerTask playTimerTask(int start, int total)
	{
		return new TimerTask()
		{
			int	t_time	= start;
			int	i		= 0;

			@Override
			public void run()
			{
				
				i++;
				// The count advances and posts only while the adapter reports a playing file
				// stream. In any other state, every tick does nothing.
				if(mWps.getStatus() == WPSManager.STATUS.STATUS_PLAY_FILE_STREAM)
				{
					//Sync. duration and position every 5 seconds, "(i % 5) = 0" is aiming to sync the clock between app and video screen every 5 seconds, ex:00:00:15
					if (i % 5 == 0)
					{
						int duration = mWps.GetMediaDuration();
						int pos = mWps.GetMediaProgress();
						
						Log.d("AWSENDER", "VitaliVideoViewFragment Get Duration =" + duration
								+ ", Progress = " + pos);
						
						// Resync is skipped once the count has passed total, or when the receiver
						// returns a negative position.
						if((t_time > total) || (pos < 0))
						{
							//No update
						}
						else //Update
						{
							t_time = pos; //Update t_time to the real position even the position is abnormal over the duration.
						}
	
					}
					
					//t_time sync. will delay 5 seconds. ex maximum 00:00:20 need wait to 00:00:25 for t_time to be sync.
					if (t_time <= total)
					{
						
						// After t_time passes total, posting stops, but the Timer keeps running
						// until stopTimer.
						Message msg = new Message();
						msg.what = WHAT_VIDEO_TIME;
						msg.arg1 = t_time++;
	
						VideoHandle.sendMessage(msg);
	
					}
				}
				else
				{
					// Returning early and falling through both do nothing, so a paused stream just
					// lets ticks pass.
					if (t_time >= total)
					{
						return;
					}									
				}
			}
		};
	}

	private void stopTimer()
	{

		Log.d("AWSENDER", "VitaliVideoViewFragment stopTimer");
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}

	// Loads the folder's video list on an AsyncTask, fills the views for the chosen entry, then
	// starts play if mAutoPlay is set.
	private void setVideo()
	{
		AsyncTask<Void, Void, ArrayList<VideoInfoList>> vList = new AsyncTask<Void, Void, ArrayList<VideoInfoList>>()
		{

			@Override
			protected void onProgressUpdate(Void... values)
			{
				super.onProgressUpdate(values);
			}

			@Override
			protected ArrayList<VideoInfoList> doInBackground(Void... params)
			{

				mProgressBarHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
				// DLNA support is checked afresh on every load, off the main thread.
				isDLNA = mWps.IsSupportDLNA();
				ArrayList<VideoInfoList> list = null;

				// With neither a folder nor a video, it returns null, and onPostExecute only hides
				// the spinner.
				if (folder_path.isEmpty() && video_path.isEmpty())
				{
					return list;
				}
				// When only the video path is known, the folder is taken from it the same way
				// refreshUI does.
				if (folder_path.isEmpty() && !video_path.isEmpty())
				{
					folder_path = video_path.substring(0,
							video_path.lastIndexOf("/"));

				}
				list = v_search.getVideoList(folder_path);

				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<VideoInfoList> list)
			{
				Log.d("AWSENDER", "VitaliVideoViewFragment setVideo Progress");

				if (list != null)
				{

					videoList = list;
					if (!video_path.isEmpty())
					{
						// An entry matching video_path sets the index. If none matches,
						// video_index keeps its earlier value.
						for (int i = 0; i < videoList.size(); i++)
						{
							if (videoList.get(i).filePath.equals(video_path))
							{
								video_index = i;
								break;
							}
						}

					}
					else
					{
						// Without a video path, a negative index falls back to the first entry.
						if (video_index < 0 && video_path.isEmpty())
						{
							video_index = 0;
						}
					}

					// For example, index 2 in a list of 5 gives the title "3 of 5".
					String countString = String.valueOf(video_index + 1)
							+ " of " + String.valueOf(videoList.size());
					mActionBar.setTitleVisibility(View.VISIBLE);
					mActionBar.setTitleText(countString);

					

					iv_video.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// This relies on video_index lying inside the loaded list.
					pic = v_search.getThumbnail(videoList.get(video_index).filePath,
							1);

					iv_video.setImageBitmap(pic);
					
					Log.d("AWSENDER", "VitaliVideoViewFragment setVideo Progress, set thumbnail image done.");
					
					tv_video_title.setText(videoList.get(video_index).name);
					tv_video_time.setText("00:00:00");
					sb_video.setMax((int) videoList.get(video_index).time);
					sb_video.setProgress(0);
					tv_video_duration
							.setText("/" + videoList.get(video_index).duration);

					videoInfo = videoList.get(video_index);
					mTempVideoIndex = video_index;

					mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);

					// Auto-play first stops whatever the receiver is playing; isStop lets the stop
					// callbacks clear it. It then clears both flags so playVideo takes the PLAY
					// branch.
					if (mAutoPlay)
					{
						isStop = true;
						stopPlayVideo(true);
						isPlay = false;
						isPause = false;
						playVideo();
					}

				}
				else
				{
					mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				}

				super.onPostExecute(list);
			}

		};
		vList.execute();

	}

	// Handles posts from VideoControl's worker threads and the Timer on the looper of the thread
	// that built this fragment. Success posts for WHAT_VIDEO_MUTE and WHAT_VIDEO_VOL fall through
	// to default.
	Handler	VideoHandle	= new Handler()
						{
							public void handleMessage(Message msg)
							{
								switch (msg.what)
								{
									case WHAT_VIDEO_ERR:
										String err = (String) msg.obj;
										AlertMessage(
												getString(R.string.STR_IDX_ERROR),
												err, msg.arg1);
										break;

									case WHAT_VIDEO_TIME:
										Log.d("AWSENDER", "VitaliVideoViewFragment VideoHandle set sb progress = " + msg.arg1);
										// setProgress also fires the seek bar listener, which
										// writes the same time text again.
										tv_video_time.setText(v_search
												.getTime(msg.arg1));
										sb_video.setProgress(msg.arg1);
										break;

									// Dragging is allowed only during play, and the footer volume
									// bar is set to the receiver's maximum.
									case WHAT_SET_UI_STATUS_PLAY:
										sb_video.setEnabled(true);
										getMaxVol();
										mFooterBar
												.setVideoPlayStatus(1);
										mFooterBar.setVolumnProgress(volMax);
										mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
										break;

									case WHAT_SET_UI_STATUS_PAUSE:
										mFooterBar
												.setVideoPlayStatus(2);
										sb_video.setEnabled(false);
										mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
										break;
										

									default:
										break;
								}
							}
						};
	// Shows the spinner only while the fragment is added. The dialog is built once and reused;
	// hide keeps it for the next show.
	Handler	mProgressBarHandler	= new Handler()
								{
									@Override
									public void handleMessage(Message msg)
									{

										switch (msg.what)
										{
											case WHAT_SHOW_PROGRESS_DIALOG:
											{

												Log.d("AWSENDER", "VitaliVideoViewFragment show progress dialog");

												if (isAdded())
												{
													if (pdLoad == null)
													{
														pdLoad = new ProgressDialog(
																getActivity());
														pdLoad.setProgressStyle(ProgressDialog.STYLE_SPINNER);
														pdLoad.setMessage(getString(R.string.STR_IDX_LOADING));
														pdLoad.setCanceledOnTouchOutside(false);
													}

													if (pdLoad != null)
														pdLoad.show();
												}
												break;
											}
											case WHAT_HIDE_PROGRESS_DIALOG:
											{

												Log.d("AWSENDER", "VitaliVideoViewFragment hide progress dialog");

												if (pdLoad != null)
													pdLoad.hide();
												break;
											}
										}
									}
								};

	// Starts when PlayVideoFile returns and runs for four seconds. Until onFinish clears
	// isPlayPressed, onStop reasons -3 and -4 do not reset a playing UI.
	CountDownTimer			mPlayCountDownTimer	= new CountDownTimer(
																4000, 1000)
												{
													@Override
													public void onTick(
															long millisUntilFinished)
													{
														Log.d("AWSENDER", "VitaliVideoViewFragment CountDownTime "
																+ " isPlay = "
																+ String.valueOf(isPlay)
																+ ", isPlayPressed = "
																+ String.valueOf(isPlayPressed)
																+ ", time = "
																+ millisUntilFinished);
													}

													@Override
													public void onFinish()
													{
														isPlayPressed = false;
														Log.d("AWSENDER", "VitaliVideoViewFragment CountDownTime "
																+ " isPlay = "
																+ String.valueOf(isPlay)
																+ ", isPlayPressed = "
																+ String.valueOf(isPlayPressed));
													}
												};

	// Does nothing while disconnected or without DLNA. Adapter calls run on new threads, except
	// SEEK, which runs on the caller's thread, the UI thread when it comes from the seek bar.
	// Results come back through the listener callbacks or VideoHandle.
	private void VideoControl(final int control)
	{

		Log.d("AWSENDER", "VitaliVideoViewFragment VideoControl Start");

		if (mWps.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
		{
			return;
		}

		if (!isDLNA)
		{
			return;
		}

		switch (control)
		{
			case WHAT_VIDEO_PLAY:
				new Thread()
				{
					public void run()
					{
						try
						{
							// Clearing the flag and the countdown before the blocking call means
							// the four-second window counts from the call's return.
							isPlayPressed = false;
							mPlayCountDownTimer.cancel();
							int ret = mWps.PlayVideoFile(
									videoInfo.filePath,
									false,
									false);

							isPlayPressed = true;
							mPlayCountDownTimer.start();
							Log.d("AWSENDER", "VitaliVideoViewFragment CountDownTime "
									+ " isPlay = "
									+ String.valueOf(isPlay)
									+ ", isPlayPressed = "
									+ String.valueOf(isPlayPressed));

							// On success it resumes from the bar's position; for example, progress
							// 45 seeks to 45 before play is reported.
							if (ret >= 0)
							{
								if (sb_video.getProgress() > 0)
								{
									mWps.SeekVideoFile(sb_video.getProgress());
								}
								// A resume re-applies volLevel, so it starts from the receiver's level.
								int level = mWps.GetVolLevel();
								if (level >= 0)
									volLevel = level;
							}

						}
						catch (WPSException e)
						{
							// arg1 = PLAY makes AlertMessage reset local play state. Clearing
							// mAutoPlay stops onLoginDone from retrying.
							mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);

							Message msg = new Message();
							msg.what = WHAT_VIDEO_ERR;
							msg.arg1 = control;
							msg.obj = getString(R.string.STR_IDX_VIDEO_ERROR_PLAY);
							VideoHandle.sendMessage(msg);
							mAutoPlay = false;
						}
					}
				}.start();

				break;

			case WHAT_VIDEO_PAUSE:
				Log.d("AWSENDER", "VitaliVideoViewFragment PauseVideo");
				new Thread()
				{
					public void run()
					{
						try
						{
							// One call both pauses and resumes. onPauseResumeVideoDone decides the
							// direction from isPause.
							mWps.PauseResumeVideoFile();
						}
						catch (WPSException e)
						{
							mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);

							Message msg = new Message();
							msg.what = WHAT_VIDEO_ERR;
							msg.arg1 = control;

							// isPause still holds the state before the toggle, so a paused video
							// that fails reports a play error.
							if(isPause)
								msg.obj = getString(R.string.STR_IDX_VIDEO_ERROR_PLAY);
							else
								msg.obj = getString(R.string.STR_IDX_VIDEO_ERROR_PAUSE);
							
							VideoHandle.sendMessage(msg);
						}
					}
				}.start();

				break;

			case WHAT_VIDEO_STOP:

				Log.d("AWSENDER", "VitaliVideoViewFragment StopVideo");
				new Thread()
				{

					public void run()
					{

						// The result arrives through onStopVideoDone.
						mWps.StopVideoFile();
					}
				}.start();
				break;
			case WHAT_VIDEO_MUTE:
				new Thread()
				{
					public void run()
					{
						Message msg = new Message();
						// The receiver toggles mute itself. A failure alert uses this control
						// code, so AlertMessage only hides the spinner.
						if (mWps.MuteUnmuteVolume() >= 0)
						{
							VideoHandle.sendEmptyMessage(WHAT_VIDEO_MUTE);
						}
						else
						{
							msg.what = WHAT_VIDEO_ERR;
							msg.arg1 = control;
							msg.obj = getString(R.string.STR_IDX_VIDEO_ERROR_VOL);
							VideoHandle.sendMessage(msg);
						}
					}
				}.start();

				break;

			case WHAT_VIDEO_VOL:
				Log.d("AWSENDER", "VitaliVideoViewFragment Set Vol = " + volLevel);
				new Thread()
				{

					public void run()
					{
						Message msg = new Message();
						// Sends the stored level. On failure, the alert takes AlertMessage's
						// default branch.
						if (mWps.SetVolLevel(volLevel) >= 0)
						{
							VideoHandle.sendEmptyMessage(WHAT_VIDEO_VOL);
						}
						else
						{
							msg.what = WHAT_VIDEO_ERR;
							msg.arg1 = control;
							msg.obj = getString(R.string.STR_IDX_VIDEO_ERROR_VOL);
							VideoHandle.sendMessage(msg);
						}

					}
				}.start();

				break;

			case WHAT_VIDEO_SEEK:

				Log.d("AWSENDER", "VitaliVideoViewFragment Set Progress ::" + sb_video.getProgress());

				// On success the Timer restarts from the dropped position. onStartTrackingTouch
				// has already stopped the old one.
				int ret = mWps.SeekVideoFile(sb_video.getProgress());
				Log.d("AWSENDER", "VitaliVideoViewFragment Set Progress Status ::" + ret);
				if (ret >= 0)
				{
					VideoTimer(sb_video.getProgress(),
							videoInfo.time);

				}
				else
				{
					mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
					AlertMessage(
							getString(R.string.STR_IDX_ERROR),
							getString(R.string.STR_IDX_VIDEO_ERROR_SEEK),
							control);
				}

				break;

			default:
				break;

		}
		Log.d("AWSENDER", "VitaliVideoViewFragment VideoControl End");

	}

	// Shows a dialog whose single button just closes it, then runs cleanup chosen by reason. A
	// PLAY failure always resets local state.
	private void AlertMessage( String title,
			String message, int reason)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment AlertMessage Reason="
				+ reason + ", Message=" + message);

		new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(
						getString(R.string.STR_IDX_EXIT),
						new DialogInterface.OnClickListener()
						{
							public void onClick(
									DialogInterface dialog, int which)
							{
							}
						}).show();

		switch (reason)
		{
			case WHAT_VIDEO_PLAY:
				stopPlayVideo(false);

				mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				break;
			// Reason 0, a disconnect or missing DLNA resets local state only when isInLayout()
			// reports the fragment came from a layout tag. The spinner is hidden either way.
			case 0:
			case WHAT_DISCONNECT:
			case WHAT_DLNA_UNSUPPORT:
				if (isInLayout())
					stopPlayVideo(false);

				mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				break;

			default:
				mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				break;
		}

	}

	// Receiver stop notice, with work moved to the UI thread. Reason -3 resets a UI that is
	// playing outside the four-second window, or one with a local stop pending; it keeps the
	// spinner for auto-play. Reason -4 resets only the playing case, -1 always resets, and -5 does
	// nothing on the UI thread. Any other reason resets only when a stop is pending.
	@Override
	public void onStop(int Reason)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment onStop Reason = " + Reason);
		switch (Reason)
		{
			case -3:
			{
				((MainActivity) getActivity()).runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						Log.d("AWSENDER", "VitaliVideoViewFragment onStop Reason = -3" + ", isPlay = "
								+ String.valueOf(isPlay) + ", isPlayPressed = "
								+ String.valueOf(isPlayPressed) + ", isStop = "
								+ String.valueOf(isStop));
						
						if(((isPlay && !isPlayPressed) || isStop) )
						{
							stopPlayVideo(false);
							isStop = false;
						}
							
						if(!mAutoPlay)
							mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
					}
				});

				break;
			}

			case -4:
			{
				((MainActivity) getActivity()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d("AWSENDER", "VitaliVideoViewFragment onStop Reason = -4"
								+ ", isPlay = " + String.valueOf(isPlay)
								+ ", isPlayPressed = "
								+ String.valueOf(isPlayPressed));
						
						if((isPlay && !isPlayPressed))
						{
							stopPlayVideo(false);
						}
						mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
						
						
						
					}
				});
				break;
			}
			case -1:
			{
				((MainActivity) getActivity()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						stopPlayVideo(false);
						mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
					}
				});

				break;
			}
			case -5:
			{
				break;
			}

			default:
			{
				((MainActivity) getActivity()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(isStop)
						{
							stopPlayVideo(false);
							isStop = false;
						}
						
						mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
					}
				});
			}
		}

		// This runs on the calling thread for every reason, -5 included, before the posted work.
		mFooterBar.setVideoPlayStatus(0);

		stopReason = Reason;
	}

	@Override
	public void onStopVideoDone(int ret)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment onStopVideoDone");
	
		((MainActivity) getActivity()).mStopImageDone = true;
		
		// The activity flag is set whatever the result. A pending local stop is cleared, and
		// during auto-play the spinner stays up because a play follows.
		if (ret >= 0)
		{

			if (isStop)
			{
				isStop = false;
				mFooterBar.setVideoPlayStatus(0);

				if(!mAutoPlay)
					mProgressBarHandler
					.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
			}

		}

	}
	
	@Override
	public void onPauseResumeVideoDone(int result)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment onPauseResumeVideoDone, Pause=" + isPause);
		// isPause still holds the state before the toggle. If it was paused, this was a resume:
		// play UI, volume re-sent, Timer restarted from the bar. Otherwise this was a pause, and
		// the Timer stops.
		if (result >= 0)
		{
			stopReason = 0;

			if (isPause)
			{
				VideoHandle.sendEmptyMessage(WHAT_SET_UI_STATUS_PLAY);
				VideoControl(WHAT_VIDEO_VOL);

				VideoTimer(sb_video.getProgress(), videoInfo.time);

				isPlay = true;
				isPause = false;
			}
			else
			{
				stopTimer();
				VideoHandle.sendEmptyMessage(WHAT_SET_UI_STATUS_PAUSE);
				isPlay = false;
				isPause = true;
			}
		}
		else
		{
			// arg1 = PAUSE sends the alert to AlertMessage's default branch, which only hides the
			// spinner.
			mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
			Message msg = new Message();
			msg.what = WHAT_VIDEO_ERR;
			msg.arg1 = WHAT_VIDEO_PAUSE;
			
			if(isPause)
				msg.obj = getString(R.string.STR_IDX_VIDEO_ERROR_PLAY);
			else
				msg.obj = getString(R.string.STR_IDX_VIDEO_ERROR_PAUSE);
			
			VideoHandle.sendMessage(msg);
		}
	}

	


	@Override
	public void onPlayVideoDone(int result)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment onPlayVideoDone ret = " + result);
		
		((MainActivity) getActivity()).mPlayImageDone = true;
		// Auto-play ends with the first play result, success or failure.
		mAutoPlay = false;
		
		if (result >= 0)
		{

			VideoHandle.sendEmptyMessage(WHAT_SET_UI_STATUS_PLAY);
			stopReason = 0;
			isPlay = true;
			isPause = false;
			// Stopping first keeps a single Timer running. The new count starts from the bar,
			// where PLAY also seeked.
			stopTimer();
			VideoTimer(sb_video.getProgress(), videoInfo.time);
		}
		else
		{
			mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
			Message msg = new Message();
			msg.what = WHAT_VIDEO_ERR;
			msg.arg1 = WHAT_VIDEO_PLAY;
			msg.obj = getString(R.string.STR_IDX_VIDEO_ERROR_PLAY);
			VideoHandle.sendMessage(msg);

		}
	}

	@Override
	public void onConnectClose()
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment onConnectClose");

		// With isDLNA false, VideoControl does nothing until onLoginDone checks support again.
		isDLNA = false;
		mFooterBar.setVideoPlayStatus(0);

		((MainActivity) getActivity()).runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				if (isAdded())
					AlertMessage(
							getString(R.string.STR_IDX_ERROR),
							getString(R.string.STR_IDX_DEV_DISCONNECTED),
							WHAT_DISCONNECT);

				if (isPlay)
					stopPlayVideo(false);
			}
		});

		// Posted from the calling thread, so it may run before the alert's runnable does.
		mProgressBarHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);

	}

	@Override
	public void onLoginDone(final String IP, final WPSManager.STATUS status, final int ret)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment onLoginDone");

		// Failed or disconnected logins are ignored.
		if (status == WPSManager.STATUS.STATUS_DISCONNECTED || ret < 0)
		{
			return;
		}

		// DLNA is initialised again when the adapter has no renderer connection.
		if (!mWps.isConnectDMR())
		{
			mWps.DLNAinitialize();
		}
		
		isDLNA = mWps.IsSupportDLNA();

		if (isDLNA)
		{			
			// Clearing the flag first means a repeated login callback cannot start a second play.
			if (mAutoPlay)
			{
				mAutoPlay = false;
				// The login result arrives on the login thread; playVideo touches the view.
				((MainActivity) getActivity()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						playVideo();
					}
				});
			}
		}
		else
		{
			((MainActivity) getActivity()).runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if (isAdded())
						AlertMessage(
								getString(R.string.STR_IDX_ERROR),
								getString(R.string.STR_IDX_DLNA_UNSUPPORT),
								WHAT_DLNA_UNSUPPORT);
				}
			});
		}

	}

	@Override
	public void onStartPlayImage(byte imageFx)
	{
		// Routes a remote start to the same path as the footer's play button.
		setPlayStatus(true, false, false);
	}

	@Override
	public void onStartPlayImageDone(boolean isBoost, Exception e, int ret)
	{

	}

	@Override
	public void onStopPlayImage()
	{
		// Routes a remote stop through setPlayStatus's stop branch, which tells the receiver to
		// stop.
		setPlayStatus(false, false, true);
	}

	@Override
	public void onResolutionChanged(int width, int height)
	{

	}

	@Override
	public void onLogOutDone()
	{

	}

	@Override
	public void onRequestFullFrame()
	{

	}

	@Override
	public void onPickerClick()
	{
		// Opens the picker detail screen with the current folder and isPlay false, inside the
		// layout shown now.
		int ID_Layout = ((MainActivity) getActivity())
				.getCurrentFragmentID();

		Bundle b = new Bundle();
		b.putString("folder_path", folder_path);
		b.putBoolean("isPlay", false);
		mPresenterManager.showDetailFragment(13,
				ID_Layout, b);
	}

	@Override
	public void setDontStopPlayImageBeforeOnDestroyView()
	{

	}

	// Read by onResume. It is never cleared, so later resumes apply it again.
	public void setBundle(Bundle b)
	{
		this.mBundle = b;
	}

	public Bundle getBundle()
	{
		return mBundle;
	}

	@Override
	public void startLongClickPlayImage()
	{

	}

	// The parameters shadow the static flags, so this.isPlay and the others write the shared
	// fields. When disconnected it sets mAutoPlay and opens another detail fragment with
	// isAutoClose, so that a later successful onLoginDone starts play.
	@Override
	public void setPlayStatus(boolean isPlay, boolean isPause, boolean isStop)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment setPlayStatus isPlay = "
				+ isPlay + ", isPause = " + isPause + ", isStop = " + isStop + ", isDLNA = " + isDLNA);
		if(mWps.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
		{
			setAutoPlay();
			Bundle b=new Bundle();
			b.putBoolean("isAutoClose", true);
			((MainActivity)getActivity()).getPresenterManager().showDetailFragment(20,14, b);							
		}
		else
		{
			mProgressBarHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
	
			// Marking isStop lets onStop and onStopVideoDone clear the pending stop.
			if (isStop)
			{
				this.isStop = true;
				stopPlayVideo(true);
				mProgressBarHandler
				.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				
			}
			else
			{
				if (isPlay)
				{				
					// If the receiver is paused, setting isPause makes playVideo send the resume
					// toggle. Otherwise both flags are cleared and PLAY starts the file over.
					if(mWps.getStatus() == WPSManager.STATUS.STATUS_PAUSE_FILE_STREAM)
					{
						this.isPlay = false;
						this.isPause = true;
					}
					else
					{
						this.isPlay = false;
						this.isPause = false;						
					}
					playVideo();
				}
				else if (isPause)
				{
					// A pause request sets isPlay so playVideo sends the toggle.
					// onPauseResumeVideoDone then sees isPause false and records the pause.
					this.isPlay = true;
					this.isPause = false;
					playVideo();
				}
	
			}
		}

	}

	@Override
	public void setMuteStatus(boolean status)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment::setMuteStatus now status = " + status);
		// The status argument is not used; the receiver toggles mute.
		VideoControl(WHAT_VIDEO_MUTE);
	}

	@Override
	public void setVolumeStatus(int now)
	{
		Log.d("AWSENDER", "VitaliVideoViewFragment::setVolumeStatus " + now);
		// Stored first, because the VOL thread reads volLevel and resume sends it again.
		volLevel = now;
		VideoControl(WHAT_VIDEO_VOL);
	}

	@Override
	public void startPlayImage(byte imageFx)
	{
		setPlayStatus(true, false, false);
	}

	@Override
	public void stopPlayImage()
	{
		// The receiver is told to stop only when something is playing or paused; otherwise only
		// the local UI resets.
		if (isPlay || isPause)
		{
			stopPlayVideo(true);
		}
		else
		{
			stopPlayVideo(false);		
		}

	}

	MainActivity.OnBackKeyPressListener	mOnBackKeyPressListener	= new MainActivity.OnBackKeyPressListener()
															{
																@Override
																public boolean onBackKeyPress()
																{
																	// Detaches the video callbacks and releases DLNA
																	// before the back key leaves this screen.
																	mWps.setVideoListener(null);
																	mWps.DLNArelease();
																	
																	return false;
																}
															};

	@Override
	public void setAutoPlay()
	{
		mAutoPlay = true;
	}

	// Dragging stops the Timer so ticks do not move the bar during the drag. A drop while paused
	// or stopped only moves the bar, and the next PLAY seeks there or the next resume counts from
	// there.
	SeekBar.OnSeekBarChangeListener	sb_video_Listener	= new SeekBar.OnSeekBarChangeListener()
														{
															@Override
															public void onProgressChanged(
																	SeekBar seekBar,
																	int progress,
																	boolean fromUser)
															{
																tv_video_time
																		.setText(v_search
																				.getTime(sb_video
																						.getProgress()));
															}

															@Override
															public void onStartTrackingTouch(
																	SeekBar seekBar)
															{
																if (mTimer != null)
																{
																	stopTimer();
																}
															}

															@Override
															public void onStopTrackingTouch(
																	SeekBar seekBar)
															{
																Log.d("AWSENDER", "VitaliVideoViewFragment " +
																		"SeekBar, play=" + isPlay + ", progress=" + seekBar.getProgress());

																if (isPlay)
																{
																	mProgressBarHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
																	VideoControl(WHAT_VIDEO_SEEK);
																}
															}
														};

	@Override
	public void onSendIBError()
	{

	}

	@Override
	public void onStopPlayImageDone(boolean isMupltiCast, Exception e)
	{
		
	}
	
	@Override
	public void onGlobalLayout() {
		// Runs only while attached, with a layout of nonzero area whose size differs from the last
		// one handled. After the re-inflate, the same size comes back, so the layout does not
		// loop. For example, the first pass at 0x0 is skipped, and a later 1080x600 triggers one
		// re-inflate.
		if ( getFragmentManager() != null && 
				 mVideoViewLayout.getWidth() * mVideoViewLayout.getHeight() > 0 && 
					((mVideoViewLayout.getWidth() != viewerWidth) || (mVideoViewLayout.getHeight() != viewerHeight)) ) 

		{
			//Set the BIG layout size to current viewer's size
			Log.d("AWSENDER", "VitaliVideoViewFragment::onGlobalLayout viewer size = " + viewerHeight + "x" + viewerWidth 
					+ ", Layout size = " + mVideoViewLayout.getHeight() + "x" + mVideoViewLayout.getWidth());
			
			viewerWidth = mVideoViewLayout.getWidth();
			viewerHeight = mVideoViewLayout.getHeight();
			
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			ViewGroup layout = (ViewGroup) getView();
			// The root from onCreateView must be a ViewGroup, because its children are swapped for
			// a fresh inflate of the same layout.
			layout.removeAllViewsInLayout();
			
			//Draw new layout resource in device size
			View view = inflater.inflate(R.layout.vitali_video_view_layout, layout);
			
			//Save all view content;
			int nowPos = sb_video.getProgress();		
			Drawable dThumbImage = iv_video.getDrawable();
			String strTitle = tv_video_title.getText().toString();
			String strPos = tv_video_time.getText().toString();
			String strDur = tv_video_duration.getText().toString();
			int nowMax = sb_video.getMax();
			
			
			//UI resource setValue
			layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			setContextById(view);
			
			//UI apply setValue
			sb_video.setMax(nowMax);
			sb_video.setProgress(nowPos);
			iv_video.setImageDrawable(dThumbImage);
			tv_video_title.setText(strTitle);
			tv_video_time.setText(strPos);
			tv_video_duration.setText(strDur);
			
		}
	}
}
