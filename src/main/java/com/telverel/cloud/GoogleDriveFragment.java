/*
 * A dialog that browses a Google Drive account folder by folder, downloads a tapped file into a
 * local folder and hands it to a detail screen. onCreate reads the linked account from
 * preferences, connects through GoogleDriveUtil and asks it to check permission. The answer
 * arrives in onCheckPermissionDone, which loads a listing, starts a permission screen whose result
 * re-runs the check, or closes the dialog. Navigation state is kept in two parallel structures:
 * mCurrentPath, a "/"-joined chain of folder ids, and mPreviousFolderTitle, a stack of folder
 * titles, both pushed on entering a folder and popped on going back.
 */
package com.telverel.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.telverel.file.DialogFragmentBase;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GoogleDriveFragment extends DialogFragmentBase implements GoogleDriveUtil.GoogleDriveListener, AdapterView.OnItemClickListener, View.OnClickListener 
{	
	/**
	 * Marks the top level; each opened folder appends "/" plus its id, so two levels down the path
	 * reads like "/abc/def".
	 */
	private static final String ROOT_DIR = "";
	
	private GoogleDriveUtil mDriveUtil = null;
    private String mAccountName = null;
    /**
     * Set only when the permission check reports status 2; until then listing tasks fetch nothing.
     */
    private boolean isDriveConnect = false;
    
    private String mCurrentPath = ROOT_DIR;
    /**
     * One title per id in mCurrentPath, in the same order, so back navigation can pop both
     * together.
     */
    private ArrayList<String> mPreviousFolderTitle = null;
    private ArrayList<String> mCloudFolderTitle = null;
    private CloudDriveAdapter mFileAdapter = null;
    
    
    //================================================================================
    // Override Functions
    //================================================================================   
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mCurrentPath = ROOT_DIR;
		if(getArguments() != null){
			mCurrentPath = getArguments().getString("CloudFolderPath");
			mCloudFolderTitle = getArguments().getStringArrayList("CloudFolderTitle");
			mPreviousFolderTitle = new ArrayList<String>(mCloudFolderTitle);
		}
		
		else{
			mPreviousFolderTitle = new ArrayList<String>();
		}
		
		SharedPreferences pref = ((MainActivity)getActivity()).mSettings;
		// The stored link status doubles as the account name; a missing entry means no account was
		// linked, and the dialog closes.
		Object ln = pref.getAll().get(getString(R.string.PREF_IDX_GOOGLE_DRIVE_LINK_STATUS));
        
        if( ln == null ){
        	Log.d("AWSENDER", "GoogleDriveFragment::onCreate login name is null");
        	Toast.makeText(getActivity(), "Please link GoogleDrive first.", Toast.LENGTH_SHORT).show();
        	this.dismissAllowingStateLoss();
        }
        else{
        	mAccountName = ln.toString();
        	Log.d("AWSENDER", "GoogleDriveFragment::Account:" +mAccountName+", CurrentPath = " +mCurrentPath );
        	
        	if (isAdded()) {
        		mHandler.sendEmptyMessage(0);
        	}
        	if(mDriveUtil == null || !isDriveConnect){
                mDriveUtil = GoogleDriveUtil.getInstance(getActivity());
                // The listener must be set before checkPermission, because the check reports back
                // through onCheckPermissionDone on this fragment.
                mDriveUtil.setListener(this);
                try{
		        	boolean hasPermission = mDriveUtil.ConnectDrive(mAccountName);
		            if(hasPermission){
		            	mDriveUtil.checkPermission();
		            }
		            else{
		            	this.dismissAllowingStateLoss();
		            }
                }catch(Exception e){
                	e.printStackTrace();
                }
        	}

        }

        Log.i("AWSENDER", "GoogleDriveFragment::onCreate");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		setListHeight(0.8f);
		setListWidth(0.9f);
		// When reopened with a saved title stack, the innermost folder's title is shown again.
		if(!mPreviousFolderTitle.isEmpty()){
			mCurrentFolderTitle = mPreviousFolderTitle.get(mPreviousFolderTitle.size() - 1);
			mHandler.sendEmptyMessage(2);
		}
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
	    Log.d("AWSENDER", " GoogleDriveFragment::onActivityCreated");
	    super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() 
	{
		Log.i("AWSENDER", "GoogleDriveFragment::onResume");
		super.onResume();
	}
	
	@Override
	public void onDestroyView()
	{
		if( mDriveUtil != null ){
			// Detaching the listener stops Drive callbacks from reaching a fragment whose view is
			// gone.
			mDriveUtil.releaseListener();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		if( mDriveUtil != null ){
			mDriveUtil.releaseUtil();
		}
		mListView.setAdapter(null);
		super.onDestroy();
	}
	//================================================================================
	// Functions
	//================================================================================  
	private void  GetDriveList(String id, final boolean isBackPressed){
		Log.i("AWSENDER", "GoogleDriveFragment::GetDriveList folder id ="+id);
		
		// An empty id stands for the top level, which Drive addresses as "root", so the path is
		// reset to match.
		if( id.isEmpty() || id == null ){
			id = "root";
			mCurrentPath = ROOT_DIR;
		}
		final boolean isRoot = id.equals("root");
		final String folder_id = id;
		AsyncTask< Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>(){
			/** The listing for an adapter that already shows one (empty to clear it), handed over on the UI thread. */
			private ArrayList<DriveFileInfo> mNewItems;
			@Override
			protected void onPreExecute(){
				super.onPreExecute();
				if (isAdded()) {
					mHandler.sendEmptyMessage(0);
				}
			}	
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if( isDriveConnect ){
						ArrayList<DriveFileInfo> items = mDriveUtil.getDriveList(folder_id);
						if( items != null ){
							// The first successful listing builds the adapter here; later ones go
							// through mNewItems so the adapter's contents change only on the UI
							// thread.
							if(mFileAdapter == null){
								mFileAdapter = new CloudDriveAdapter(items, false, isRoot);
							}
							else{
								mNewItems = items;
							} 
						}
						else{
							// A failed listing clears an existing adapter rather than leaving the
							// previous folder's entries on screen.
							if(mFileAdapter != null){
								mNewItems = new ArrayList<DriveFileInfo>();
							}
							MOPGlobal.MessageBox(getActivity(), getString(R.string.STR_IDX_NO_FILE_FOUND), "", null);
						}
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				return null;
			}
			@Override
			protected void onPostExecute(Void v){		
				// With no adapter (not connected yet, or the first listing failed) nothing is
				// shown, but message 1 is still sent below.
				if(mFileAdapter != null){
					if(mNewItems != null){
						mFileAdapter.setItems(mNewItems);
					}
					if(mListView.getAdapter() == null ){
						mListView.setAdapter(mFileAdapter);
					}
					mFileAdapter.notifyDataSetChanged();

					//prevent show black background when listview scrolling 
		            mListView.setCacheColorHint(0x00000000);
		            //prevent show highlight when listview scrolling
		            mListView.setSelector(R.drawable.selector_disable_highlight);
			        // Back navigation and the reload of a restored folder already have the id in
			        // mCurrentPath, so only forward navigation appends the new id.
			        if((folder_id != "root") && (isBackPressed == false)){
			        		mCurrentPath += "/" + folder_id;
			        }
				}
				mHandler.sendEmptyMessage(1);
			}
		};
		
		aTask.execute();
	}
	//================================================================================
	// Interface Listener Functions
	//================================================================================ 	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// Positions map straight to the adapter's items, so this relies on the adapter being the
		// one attached to mListView.
		DriveFileInfo server_info = mFileAdapter.getItemInfo(position);
		
		if(server_info.isDir){		
			GetDriveList(server_info.file_id, false);
			
			//save folder name to title
			mCurrentFolderTitle = server_info.title;
			// The title is pushed at once, while the folder id joins mCurrentPath only when the
			// listing task finishes.
			mPreviousFolderTitle.add(mCurrentFolderTitle);
			mHandler.sendEmptyMessage(2);
			
		}else{
			GetFileAndShow (server_info);
		}
	}
	
	private void GetFileAndShow (DriveFileInfo item)
	{
		final File localPath = new File(MOPGlobal.AWINDGoogleDriveFolder+"/");
		final String fileName = item.title;
		final Long fileSize = item.fileSize;
		final String fileLink = item.download_link;
		final boolean isPhoto = item.isPhoto;
		
		Log.i("AWSENDER", "GoogleDriveFragment::GetFileAndShow file=" + fileName + ", link=" + fileLink + ", size=" + fileSize);
		if( isAdded() ){
			mHandler.sendEmptyMessage(0);
		}	    

		Thread thread = new Thread() {
			@Override
			public void run() {
				FileOutputStream fos = null;
				File foutFile = null;
				try {
					// mkdirs returns true only when it actually created the folder, so the scan
					// broadcast goes out just once, on first use.
					if(localPath.mkdirs()){
						Log.d("AWSENDER", "The GoogleDrive folder does not exist, this app is going to create a folder [" + MOPGlobal.AWINDGoogleDriveFolder + "]");
						//To make the file can be searched from file explorer in time
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(localPath));   
						getActivity().sendBroadcast(intent);
					}

					foutFile = new File(localPath, fileName);
					// Names from Drive that resolve outside the download folder, such as "../x",
					// are refused before any file is opened.
					if (!isInsideFolder(localPath, foutFile)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					boolean downloading = false;
					
					// A local copy is reused when its length equals the Drive size; for example a
					// 1024-byte local file with a Drive size of 1024 is not downloaded again.
					if ( !foutFile.exists() || foutFile.length() != fileSize) {
						downloading = true;
					}
					
					if (downloading) {
						fos = new FileOutputStream(foutFile);
					}
					
					// With no download, fos stays null and the cached file counts as done.
					boolean done = (downloading) ? mDriveUtil.getFile(fileLink, fos) : true;
					Log.i("AWSENDER", "GoogleDriveFragment::GetFileAndShow file=" + localPath+"/"+fileName + ", Download=" + downloading + ", Done=" + done);
					// A partial download is deleted so the size check above cannot mistake it for
					// a cached copy later.
					if (!done) {
						foutFile.delete();
						throw new IOException("Download incomplete: " + fileName);
					}

						Bundle args = new Bundle();
						args.putBoolean("isCloud", true);
						// 18: Google Drive cloud type
						args.putInt("CloudType", 18);
						// These are the same keys onCreate reads back, so a reopened browser
						// returns to this folder and title stack.
						args.putString("CloudFolderPath",mCurrentPath);
						args.putStringArrayList("CloudFolderTitle", mPreviousFolderTitle);
						
						// Photos and other files go to different detail screens under different
						// argument keys.
						if(isPhoto){
							args.putString("filePath", localPath+"/" +fileName);
							args.putBoolean("isCloud", true);
							((MainActivity)getActivity()).getPresenterManager().showDetailFragment(1, 18, args);
						}else{
							args.putString("path", localPath+"/" +fileName);
							args.putString("folder_path", localPath.getPath());
							((MainActivity)getActivity()).getPresenterManager().showDetailFragment(0, 18, args);
							
						}
					
				} catch (Exception e) {
					Log.e("AWSENDER", "Something went wrong: " + e);
				} finally {

					// The stream exists only when a download was attempted; the finished file is
					// then announced to the media scanner.
					if (fos!=null) {
						try{
							fos.flush();
							fos.close();
							if(foutFile != null){
								Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(foutFile));   
								getActivity().sendBroadcast(intent);
							}
							
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					// Runs on success and on every failure alike, so the dialog always closes
					// after a tap on a file.
					mHandler.sendEmptyMessage(1);
					dismissAllowingStateLoss();
				}
			}
		};
		
		thread.start();
		
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops a sibling with a longer name matching: with base
		// "/x/Drive", the file "/x/Drive2/f" fails because it does not start with "/x/Drive/".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	private boolean backKeyPressImpl() {
		Log.i("AWSENDER", "GoogleDriveFragment::backKeyPressImpl mCurrentPath = " + mCurrentPath);
		// Back does nothing at the top level or while the progress bar is visible.
		if( !mCurrentPath.equals(ROOT_DIR) && (mProgressBar == null || !mProgressBar.isShown())){
			int idx = mCurrentPath.lastIndexOf('/');
			if( idx >= 0 ){
				String folderId = null;
				// A slash at index 0 means only one id remains, as in "/abc", so going back lands
				// on the top level and empties the title stack.
				if( idx == 0 ){
					mCurrentPath = ROOT_DIR;
					folderId = "root";
					
					mHandler.sendEmptyMessage(3);
					mPreviousFolderTitle.clear();
				}
				else{
					// For "/abc/def", idx is 4, the path becomes "/abc" and folderId is "abc"; the
					// second-to-last title becomes current before the last is popped.
					mCurrentPath = mCurrentPath.substring(0, idx);
					folderId = mCurrentPath.substring(mCurrentPath.lastIndexOf("/") + 1 );				
	
					mCurrentFolderTitle = mPreviousFolderTitle.get(mPreviousFolderTitle.size() - 2);
					mPreviousFolderTitle.remove(mPreviousFolderTitle.size() - 1);
					mHandler.sendEmptyMessage(2);
				}
				// Passing true keeps the listing task from appending folderId, which is already
				// the last id of the trimmed path.
				GetDriveList(folderId, true);
				return true;
			}
		}
		return false;
	}
	
	@Override  
	public void onCheckPermissionDone(final int status, final Intent intent) 
	{  
		((MainActivity)getActivity()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 2: connected, 1: permission required, 3: cannot connect
				if( status == 2 ){
					isDriveConnect = true;
					// A path restored from arguments is reloaded with isBackPressed true so its
					// last id is not appended a second time.
					if( mCurrentPath != null && mCurrentPath.isEmpty()){
						GetDriveList("root", false);  
					}
					else{
						String lastId = getLastFolderId();
						GetDriveList(lastId, true);
					}
				}
				else if( status == 1 ){
					// Request code 0 is the one onActivityResult watches for.
					startActivityForResult(intent, 0);
				}
				else if( status == 3 ){
					mHandler.sendEmptyMessage(1);
					dismissAllowingStateLoss();
				}
			}
		});  	   
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if( requestCode == 0 ){
			if( resultCode == Activity.RESULT_OK && mDriveUtil != null ){
				try{
					// A granted permission triggers another check, which reports back through
					// onCheckPermissionDone.
					mDriveUtil.checkPermission();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			else{
				mHandler.sendEmptyMessage(1);
				dismissAllowingStateLoss();
			}
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch( v.getId() ){
		case R.id.back:
		case R.id.titleGroup:
			// The back button and the title area both go up one folder; whether a step was taken
			// is ignored.
			backKeyPressImpl();
		    break;			
		}
	}
	
	private String getLastFolderId(){
		if(mCurrentPath.equals(ROOT_DIR) || mCurrentPath.isEmpty() ){
			return "";
		}
		
		int idx = mCurrentPath.lastIndexOf('/');
		// For "/abc/def" this returns "def"; at the top level the empty result is turned into
		// "root" by GetDriveList.
		return mCurrentPath.substring(idx+1, mCurrentPath.length());
	}
}
