/*
 * Base dialog fragment that inflates a layout, binds a shared set of widgets to fields and shows
 * them in a title-less dialog with a transparent background. Subclasses call initUI with their own
 * layout, size the frame as a fraction of the display and drive the progress bar, title bar and
 * count by sending WHAT_ codes to mHandler. Its listener methods are empty hooks for subclasses to
 * override. A receiver registered in onResume and unregistered in onDestroyView resets the frame
 * to 80% height and 90% width when the rotate broadcast arrives.
 */
package com.telverel.file;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;

public class DialogFragmentBase extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * Set in onCreate; supplies the display size for sizing the frame and opens detail fragments
     * for subclasses.
     */
    protected PresenterManager mPresenterManager;

    protected RelativeLayout mDialogLayout;
    protected ListView mListView;
    protected GridView gridview;

    protected RelativeLayout mTitleGroup;
    protected ImageView mThumbnail;
    protected TextView mTitle;
    protected TextView mCount;
    protected ImageView mBack;
    protected LinearLayout mCloseLayout;
    protected ProgressBar mProgressBar;

    protected View mRootView;
    /**
     * Text and number shown by the title-bar and count messages; set them before sending the
     * matching WHAT_ code.
     */
    protected String mCurrentFolderTitle = "";
    protected int mCurrentFolderInnerCount;

    private final MyReceiver mReceiver = new MyReceiver();
    /**
     * Action of the broadcast that triggers re-sizing after rotation.
     */
    private final String INTENT_ROTATE = "com.telverel.mirrorop.intent.ROTATE";

    /**
     * Message codes for mHandler, in show and hide pairs.
     */
    public static final int WHAT_SHOW_PROGRESS_DIALOG = 0;
    public static final int WHAT_HIDE_PROGRESS_DIALOG = 1;
    public static final int WHAT_SHOW_FOLDER_TITLE_BAR = 2;
    public static final int WHAT_HIDE_FOLDER_TITLE_BAR = 3;
    public static final int WHAT_SHOW_FOLDER_INNER_COUNT = 4;
    public static final int WHAT_HIDE_FOLDER_INNER_COUNT = 5;

    public DialogFragmentBase() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched before initUI so the size setters can read the display size.
        mPresenterManager = PresenterManager.getInstance(this.getActivity());
        // Inflates the default layout; a subclass may call initUI again later with another layout,
        // which replaces every widget field.
        initUI(R.layout.vitali_folder_list_view);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog shows whatever root the last initUI call inflated.
        dialog.setContentView(mRootView);
        // A transparent window lets the layout's own frame, clipped to its outline, define the
        // dialog's shape.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onResume() {
        // Registered on each resume and unregistered in onDestroyView.
        mReceiver.registerReceiver();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        mReceiver.unregisterReceiver();
        super.onDestroyView();
    }

    protected void initUI(int resId) {
        mRootView = getActivity().getLayoutInflater().inflate(resId, null);

        mDialogLayout = (RelativeLayout) mRootView.findViewById(R.id.dialog_layout);
        mListView = (ListView) mRootView.findViewById(R.id.listview);
        // A layout may have a list, a grid or neither, so both are null-checked; the title group,
        // back and close views and the dialog frame are used without checks and must exist.
        if (mListView != null) {
            mListView.setOnItemClickListener(this);
        }
        gridview = (GridView)mRootView.findViewById(R.id.gridview);
        if (gridview != null) {
            gridview.setOnItemClickListener(this);
            gridview.setOnScrollListener(this);
        }
        mTitleGroup = (RelativeLayout) mRootView.findViewById(R.id.titleGroup);
        mTitleGroup.setOnClickListener(this);

        mThumbnail = (ImageView) mRootView.findViewById(R.id.thumbnail);
        mTitle = (TextView) mRootView.findViewById(com.artifex.solib.R.id.title);
        mCount = (TextView) mRootView.findViewById(R.id.count);
        mBack = (ImageView) mRootView.findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mCloseLayout = (LinearLayout) mRootView.findViewById(R.id.closeLayout);
        mCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar_loading);

        // On API 21 and above, content is clipped to the frame's outline.
        if (Build.VERSION.SDK_INT >= 21) // Lollipop and above
            mDialogLayout.setClipToOutline(true);
    }

    public void setListHeight(float vGFloat) {
        if (mDialogLayout != null) {
            ViewGroup.LayoutParams params = mDialogLayout.getLayoutParams();
            // Changes the params in place without requesting a layout, so it suits a call before
            // the dialog is shown: display height 1920 with 0.8 gives 1536.
            params.height = (int)((mPresenterManager.getDisplayHeight())*vGFloat);
        }
    }

    private void setListHeight() {
        if (mDialogLayout != null) {
            // Posted so that it runs after the view's pending work, then requestLayout applies the
            // fixed 0.8 ratio to a dialog that is already showing.
            mDialogLayout.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = mDialogLayout.getLayoutParams();
                    params.height = (int) (mPresenterManager.getDisplayHeight() * 0.8f);
                    mDialogLayout.requestLayout();
                }
            });
        }
    }

    public void setListWidth(float vGFloat) {
        if (mDialogLayout != null) {
            ViewGroup.LayoutParams params = mDialogLayout.getLayoutParams();
            params.width = (int)((mPresenterManager.getDisplayWidth())*vGFloat);
        }
    }

    private void setListWidth() {
        if (mDialogLayout != null) {
            // Same as the height variant, using the fixed 0.9 width ratio.
            mDialogLayout.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = mDialogLayout.getLayoutParams();
                    params.width = (int) (mPresenterManager.getDisplayWidth() * 0.9f);
                    mDialogLayout.requestLayout();
                }
            });
        }
    }

    /**
     * A Handler built without a looper binds to the thread that creates the fragment, so
     * background threads can post messages here to change views.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SHOW_PROGRESS_DIALOG:
                    // The progress bar replaces whichever list or grid is present while loading.
                    mProgressBar.setVisibility(View.VISIBLE);
                    if (mListView != null) {
                        mListView.setVisibility(View.INVISIBLE);
                    }
                    if (gridview != null) {
                        gridview.setVisibility(View.INVISIBLE);
                    }
                    break;
                case WHAT_HIDE_PROGRESS_DIALOG:
                    mProgressBar.setVisibility(View.GONE);
                    if (mListView != null) {
                        mListView.setVisibility(View.VISIBLE);
                    }
                    if (gridview != null) {
                        gridview.setVisibility(View.VISIBLE);
                    }
                    break;
                case WHAT_SHOW_FOLDER_TITLE_BAR:
                    mTitleGroup.setVisibility(View.VISIBLE);
                    mTitle.setText(mCurrentFolderTitle);
                    break;
                case WHAT_HIDE_FOLDER_TITLE_BAR:
                    mTitleGroup.setVisibility(View.GONE);
                    break;
                case WHAT_SHOW_FOLDER_INNER_COUNT:
                    mCount.setVisibility(View.VISIBLE);
                    // The count is shown as plain decimal text.
                    mCount.setText("" + mCurrentFolderInnerCount);
                    break;
                case WHAT_HIDE_FOLDER_INNER_COUNT:
                    mCount.setVisibility(View.GONE);
                    break;
            }

        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Uses the fragment's activity for both registration and unregistration, so both calls need
     * the fragment to be attached.
     */
    private class MyReceiver extends BroadcastReceiver {
        public void registerReceiver() {
            getActivity().registerReceiver(this,
                    new IntentFilter(INTENT_ROTATE));
        }

        public void unregisterReceiver() {
            getActivity().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the rotate action re-sizes the frame.
            if (INTENT_ROTATE.equals(action)) {
                setListHeight();
                setListWidth();
            }
        }
    }

}
