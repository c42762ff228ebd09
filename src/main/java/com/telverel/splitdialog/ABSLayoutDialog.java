/*
 * Common dialog contract to show, dismiss and check visibility, and to report the chosen layout to
 * a listener as a byte code.
 */
package com.telverel.splitdialog;

import android.view.View;

public interface ABSLayoutDialog {
    public void show();
    public void dismiss();
    public boolean isShown();
    public void setOnSplitItemsClickListener(onMirrorOpLayoutDialogListener eventListener);
    
    public interface onMirrorOpLayoutDialogListener {
        public void onClick(View view,byte mirrorOpLayout);
    }
}
