/*
 * Full-screen, title-less dialog that offers full screen and four quarter positions (top left, top
 * right, bottom left and bottom right), each reported to the listener as a byte code, plus a close
 * button. initUI inflates the layout and wires all six clickable views. It runs from the
 * constructor, on each attach to a window, and on every rotate broadcast, so the views are rebuilt
 * after a rotation. The receiver is registered in onStart and unregistered in onStop, so it
 * listens only while the dialog is started.
 */
package com.telverel.splitdialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telverel.mirrorop.presenter.R;

public class VitaliSplitDialog extends Dialog implements ABSLayoutDialog,View.OnClickListener {
    
	private static final String TAG = "VitaliSplitDialog";
	
	private final String INTENT_ROTATE="com.telverel.mirrorop.intent.ROTATE";
	private Context mContext;
    private LinearLayout mFullScreenLayout;
    private LinearLayout mTopLeftLayout;
    private LinearLayout mTopRightLayout;
    private LinearLayout mBottomLeftLayout;
    private LinearLayout mBottomRightLayout;
    
    private ImageView    mCloseImageView;
    private onMirrorOpLayoutDialogListener mMirrorOpLayoutDialogListener;
    private RotateReceiver mRotateReceiver = new RotateReceiver();

    public VitaliSplitDialog(Context context) {
        super(context);
        // requestFeature must come before setContentView in initUI; Android refuses window
        // features requested after content is added.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawableResource(R.color.VitaliSplitDialogBackground);
        initUI(context);
    }

    private void initUI(Context context) {
        mContext = context;
        setContentView(R.layout.vitali_split_dialog);

        // Reapplied on every rebuild so the dialog keeps filling the screen after its content is
        // replaced.
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mFullScreenLayout = (LinearLayout)findViewById(R.id.FullScreenLayout);
        mFullScreenLayout.setOnClickListener(this);
        
        mTopLeftLayout = (LinearLayout)findViewById(R.id.TopLeftLayout);
        mTopLeftLayout.setOnClickListener(this);

        mTopRightLayout = (LinearLayout)findViewById(R.id.TopRightLayout);
        mTopRightLayout.setOnClickListener(this);

        mBottomLeftLayout = (LinearLayout)findViewById(R.id.BottomLeftLayout);
        mBottomLeftLayout.setOnClickListener(this);

        mBottomRightLayout = (LinearLayout)findViewById(R.id.BottomRightLayout);
        mBottomRightLayout.setOnClickListener(this);
        
        mCloseImageView = (ImageView)findViewById(R.id.CloseImageView);
        mCloseImageView.setOnClickListener(this);        
    }
    
    @Override
    protected void onStart() {
        mRotateReceiver.registerReceiver();
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        mRotateReceiver.unregisterReceiver();
        super.onStop();
    }
    
    // rebuild the layout each time the dialog is attached
    @Override
    public void onAttachedToWindow() {
        initUI(mContext);
        super.onAttachedToWindow();
    }
    @Override
    public void onClick(View v) {
        Log.d(TAG, "view's id :"+ v.getId());
        // Codes by position are full screen 0, top left 1, top right 2, bottom left 3 and bottom
        // right 4. Only the close image dismisses the dialog; choosing a position leaves it open.
        switch (v.getId()) {
        case R.id.CloseImageView:
            dismiss();
            break;
        case R.id.FullScreenLayout:
            // The listener is used without a null check, so setOnSplitItemsClickListener must run
            // before any position can be tapped.
            mMirrorOpLayoutDialogListener.onClick(v, (byte) 0);
            break;
        case R.id.TopLeftLayout:
            mMirrorOpLayoutDialogListener.onClick(v, (byte) 1);
            break;
        case R.id.TopRightLayout:
            mMirrorOpLayoutDialogListener.onClick(v, (byte) 2);
            break;
        case R.id.BottomLeftLayout:
            mMirrorOpLayoutDialogListener.onClick(v, (byte) 3);
            break;
        case R.id.BottomRightLayout:
            mMirrorOpLayoutDialogListener.onClick(v, (byte) 4);
            break;
        default:
            break;
        }
    }
    
    private class RotateReceiver extends BroadcastReceiver {
        public void registerReceiver(){
            // Pairs with unregisterReceiver in onStop; Android throws when unregistering a
            // receiver that is not registered, so the two calls must stay matched.
            mContext.registerReceiver(this, new IntentFilter(INTENT_ROTATE));
        }
        
        public void unregisterReceiver(){
            mContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds all views with the broadcast's context, which also replaces mContext for
            // later register and unregister calls.
            initUI(context);
        }
    }

    @Override
    public void setOnSplitItemsClickListener(
            onMirrorOpLayoutDialogListener eventListener) {
        // Replaces any earlier listener; only one is held at a time.
        mMirrorOpLayoutDialogListener = eventListener;
        
    }

    @Override
    public boolean isShown() {
        return isShowing();
    }

}
