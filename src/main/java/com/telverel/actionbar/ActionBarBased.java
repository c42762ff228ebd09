/*
 * Finds the action bar's shared views in the hosting activity once and exposes them to subclasses.
 * Clicks on the menu, picker and done views go to a single listener set by the caller. The
 * abstract operations are overridden as no-ops, apart from reading the shortcut menu visibility
 * and storing the click listener. The visible behaviour is left to a subclass such as ActionBar.
 */
package com.telverel.actionbar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;

public class ActionBarBased extends ActionBarAbs implements View.OnClickListener {

    protected LinearLayout mTitleLayout;
    protected ImageView mImgbtnMenu;
    protected FrameLayout mShortcutMenuLayout;
    protected LinearLayout mPickerLayout;
    protected LinearLayout mDoneLayout;
    protected LinearLayout mWebBarLayout;
    protected LinearLayout mActionBarLayout;

    private ImageView mPickerImage;
    private PresenterManager mPresenterManager = null;

    View.OnClickListener mOnItemsClickListener = null;
    View.OnClickListener mOnWPSFunctionClickListener = null;

    /**
     * ctx must be an Activity whose layout already contains the action bar views; they are looked
     * up once, and the stored references are used afterwards.
     */
    public ActionBarBased(Context ctx) {
        init(ctx);
    }

    private void init(Context ctx) {

        final Activity act = (Activity) ctx;
        act.getResources();

        mPresenterManager = PresenterManager.getInstance(ctx);

        mActionBarLayout = (LinearLayout) act
                .findViewById(R.id.phone_actionbar_vitali);

        mShortcutMenuLayout = (FrameLayout) act
                .findViewById(R.id.shortcut_menu_layout);

        mImgbtnMenu = (ImageView) act.findViewById(R.id.imgbtn_menu);
        mPickerLayout = (LinearLayout) act.findViewById(R.id.picker_label);
        mPickerImage = (ImageView) mPickerLayout
                .findViewById(R.id.imgbtn_picker);
        mTitleLayout = (LinearLayout) act.findViewById(R.id.actionbar_title);
        mDoneLayout = (LinearLayout) act.findViewById(R.id.layout_done);
        mWebBarLayout = (LinearLayout) act.findViewById(R.id.webviewer_top_bar);

        // Each listener is attached only when its view was found, so a layout missing one of these
        // views leaves it unclickable instead of failing.
        if (mImgbtnMenu != null)
            mImgbtnMenu.setOnClickListener(this);

        if (mPickerLayout != null)
            mPickerLayout.setOnClickListener(this);

        if (mDoneLayout != null)
            mDoneLayout.setOnClickListener(this);

    }

    @Override
    public void disalbeMenuButton() {
    }

    @Override
    public void enalbeMenuButton() {
    }

    @Override
    public void disableNavigationBack() {
    }

    @Override
    public void enableNavigationBack() {
    }

    @Override
    public void setPlayStatus(boolean playStatus) {
    }

    @Override
    public void setShortcutMenuVisibility(int shortcutMenuVisibility) {
    }

    @Override
    public int getShortcutMenuVisibility() {
        // Reads the view directly. With a subclass that applies changes through a handler, a call
        // right after setShortcutMenuVisibility still returns the old value until the queued
        // message has run.
        return mShortcutMenuLayout.getVisibility();
    }

    @Override
    public void setActionBarVisibility(int visibility) {
    }

    @Override
    public void setActionBarItemOnClickListener(
            View.OnClickListener ClickListeners) {
        // A later call replaces the earlier listener; passing null turns forwarding off, since
        // onClick then returns early.
        mOnItemsClickListener = ClickListeners;
    }

    @Override
    public void changeConnectionIcon(boolean isConnect) {

    }

    @Override
    public void updateUI(int status) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the three views wired in init are forwarded. The clicked view itself is passed on,
        // so the listener tells them apart by id.
        if (id == R.id.imgbtn_menu || id == R.id.layout_done || id == R.id.picker_label) {
            if (mOnItemsClickListener == null)
                return;
            mOnItemsClickListener.onClick(v);
        }
    }
}
