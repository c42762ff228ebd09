/*
 * Holds a layout dialog and a split dialog. show, dismiss and isShown go to whichever one the
 * current style picks, while the click listener is given to both.
 */
package com.telverel.splitdialog;

import android.content.Context;

public class LayoutDialogContext implements ABSLayoutDialog {
    
	public static int LAYOUT_STYLE = 1;
	public static int SPLIT_STYLE = 2;
	
    /**
     * Starts as LAYOUT_STYLE; only setLayoutDialogStyle changes it.
     */
    private int mLayoutStyle = LAYOUT_STYLE;
    
    private ABSLayoutDialog mLayoutDialog = null; // Full Screen|auto Setting
    private ABSLayoutDialog mSplitDialog = null;  // four split Setting
    
    private Context mContext = null;
    
    public LayoutDialogContext(Context context, int layoutStyle){
        mContext = context;
        
        // Both dialogs are built up front, so switching style needs neither a new dialog nor a new
        // listener.
        mSplitDialog = new VitaliSplitDialog(mContext);
        mLayoutDialog = new VitaliLayoutDialog(mContext);
    }
    
    public void setLayoutDialogStyle(int layoutStyle){
        mLayoutStyle = layoutStyle;
    }
    
    @Override
    public void show() {
        // Any style value other than LAYOUT_STYLE, not just SPLIT_STYLE, selects the split dialog.
        if(mLayoutStyle == LayoutDialogContext.LAYOUT_STYLE)
            mLayoutDialog.show();
        else 
            mSplitDialog.show();
    }

    @Override
    public void dismiss() {
        // If the style changes while a dialog is open, this dismisses the other, closed dialog.
        if(mLayoutStyle == LayoutDialogContext.LAYOUT_STYLE)
            mLayoutDialog.dismiss();
        else
            mSplitDialog.dismiss();
    }

    @Override
    public boolean isShown() {
        if(mLayoutStyle == LayoutDialogContext.LAYOUT_STYLE)
            return mLayoutDialog.isShown();
        else
            return mSplitDialog.isShown();
    }

    @Override
    public void setOnSplitItemsClickListener(onMirrorOpLayoutDialogListener eventListener) {
        mLayoutDialog.setOnSplitItemsClickListener(eventListener);
        mSplitDialog.setOnSplitItemsClickListener(eventListener);
    }


    
    
}
