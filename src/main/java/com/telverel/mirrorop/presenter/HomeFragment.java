/*
 * Builds the home screen as absolutely positioned function icons: the icon views come from
 * PresenterManager, get a square size picked from the display width and orientation, and are
 * placed by margins inside one RelativeLayout. onCreateView records the orientation and finds the
 * container, onResume clears and refills it, and FunctionListItem calls onUpdateList to rebuild it
 * when the list changes. mFunctionLayout is nulled in onDestroyView, which onUpdateList checks,
 * and the listener set in onActivityCreated is released in onDestroy.
 */
package com.telverel.mirrorop.presenter;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telverel.actionbar.ActionBarAbs;
import com.telverel.functionlist.FunctionListItem;
import com.telverel.screenmirroring.mvvm.MirroringViewModel;
import com.telverel.wpstool.WPSClientAdapter;

import java.util.ArrayList;

public class HomeFragment extends Fragment implements FunctionListItem.FunctionListListener{
	
	private static final String TAG = "AWSENDER";
	private ActionBarAbs mActionBar = null;	
	private MirroringViewModel mMirroringViewModel = null;
	private PresenterManager mPresenterManager = null;
	private WPSClientAdapter mWpsClientAdapter = null;	
	private FunctionListItem mFunctionListItem = null;
	private View mContentView;	
	private RelativeLayout mFunctionLayout;		
	/**
	 * Read once per onCreateView, so the layout follows the orientation the view was created in.
	 */
	private int mOrientation;
	/**
	 * Display widths matched exactly against getDisplayWidth to choose the landscape keyboard icon
	 * size.
	 */
	private final int HD_Virtual_keyboard = 1196;
	private final int FHLLHD_Virtual_keyboard = 1794;
	/**
	 * Icon sizes are in dp and only used after PresenterManager.convertDpToPixel turns them into
	 * pixels.
	 */
	private final int HOME_FUNCTION_ICON_LAND_SIZE_KEYBOARD = 150;
	private final int HOME_FUNCTION_ICON_WVGA_SIZE = 140;
	private final int HOME_FUNCTION_ICON_WVGA_PORTRAIT_SIZE = 120;
	/**
	 * Exact display widths that force the smaller icon sizes.
	 */
	private final int FWVGA_landscape_width = 854;
	private final int WVGA_landscape_width = 800;
	private final int WVGA_portrait_width = 480;
	private final int qHD_landscape_width = 960;
	private final int qHD_portrait_width = 540;
	private final int HOME_FUNCTION_ICON_PORT_SIZE = 175;
	private final int HOME_FUNCTION_ICON_LAND_SIZE = 160;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "HomeFragment::onActivityCreated()");		
		if ( mWpsClientAdapter == null )
		{
			mWpsClientAdapter = WPSClientAdapter.getInstance(getActivity());
		}
		
		if ( mPresenterManager == null )
		{
			mPresenterManager = PresenterManager.getInstance(getActivity());
		}

		mActionBar = ((MainActivity) getActivity()).getPresenterActionBar();		
		mMirroringViewModel = ((MainActivity) getActivity()).getScreenMirroringVM();
		// Unless the activity is mirroring, entering home stops image capture in the mirroring
		// view model.
		if (!((MainActivity) getActivity()).inScreenMirroring())
		{
			mMirroringViewModel.stopImgCap(true);
		}
		
		if ( mFunctionListItem == null )
		{
			mFunctionListItem = FunctionListItem.getInstance(getActivity(), false);
		}
		// Registered on every activity creation so list changes reach this fragment through
		// onUpdateList.
		mFunctionListItem.setListener(this);		

        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "HomeFragment::onCreateView()");

		mOrientation = getResources().getConfiguration().orientation;
        Log.d(TAG, "HomeFragment::onCreateView():  orientation = " + mOrientation);
		
		// Fetched here too because initFunctionLayout needs the manager and the fields may still
		// be null at this point.
		if ( mPresenterManager == null )
		{
			mPresenterManager = PresenterManager.getInstance(getActivity());
		}
		
		mContentView = inflater.inflate(R.layout.home_vitali, container, false);
		
		((MainActivity) getActivity()).getSupportActionBar().hide();

		mFunctionLayout = (RelativeLayout)mContentView.findViewById(R.id.home_function_layout);
		
		return mContentView;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d(TAG, "HomeFragment::onCreate()");
	}	

    @Override
    public void onResume() {
        super.onResume();
		Log.d(TAG, "HomeFragment::onResume()");
		((MainActivity) getActivity()).refreshUI(3);
		// Clearing first keeps icons from a previous resume from stacking under the new ones.
		mFunctionLayout.removeAllViews();
		init();
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "HomeFragment::onDestroyView()");
		if ( mFunctionLayout != null )
		{
			mFunctionLayout.removeAllViews();
			// Nulling the container lets a later onUpdateList callback skip the rebuild once the
			// view is gone.
			mFunctionLayout = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "HomeFragment::onDestroy()");
		if ( mFunctionListItem != null )
		{
			// Stops FunctionListItem from calling back into this fragment after it is destroyed.
			mFunctionListItem.releaseListener();
		}
	}
	
	@Override
	public void onDetach() {
		((MainActivity) getActivity()).isRemoveAllFragmentsDone();
		super.onDetach();
	}
	
	private void init() {
		Log.d(TAG, "init()");
		
		initFunctionLayout();
		// Home hides both the action bar and the footer bar; the icons fill the screen alone.
		mPresenterManager.setActionBarVisibility(View.GONE);
		mPresenterManager.setFooterBarVisibility(View.GONE);
	}
	
	@Override
	public void onUpdateList() {
        Log.d(TAG, "HomeFragment::onUpdateList()");
		// The callback can arrive after onDestroyView, when there is no container to fill.
		if ( mFunctionLayout != null )
		{
			mFunctionLayout.removeAllViews();
			initFunctionLayout();
		}
	}

	private void initFunctionLayout(){
		final int displayWidth = mPresenterManager.getDisplayWidth();
        final ArrayList<ImageView> ListView_Item_list = mPresenterManager.getFunctionImageViewList(true);

		// Only landscape and portrait are handled; any other orientation value leaves the
		// container empty.
		if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape picks one of three sizes: 140dp for the exact widths 800, 854 and 960 or
			// when four 150dp icons do not fit, 150dp for the two keyboard widths, and otherwise
			// 160dp unless four of them do not fit. If convertDpToPixel maps 1dp to 1px, width 590
			// is under 600 and gets 140, while width 620 gets 150 because it is under 640.
			int HOME_FUNCTION_ICON_SIZE = mPresenterManager.convertDpToPixel(HOME_FUNCTION_ICON_LAND_SIZE);
			int HOME_FUNCTION_ICON_Keyboard_SIZE = mPresenterManager.convertDpToPixel(HOME_FUNCTION_ICON_LAND_SIZE_KEYBOARD);
			int HOME_FUNCTION_ICON_WVGA = mPresenterManager.convertDpToPixel(HOME_FUNCTION_ICON_WVGA_SIZE);
			// QHD = 960, WVGA = 800, FWVGA = 854; too narrow for four keyboard-size icons also falls back to the WVGA size
			if (displayWidth == FWVGA_landscape_width || displayWidth == WVGA_landscape_width || displayWidth == qHD_landscape_width
					|| displayWidth < HOME_FUNCTION_ICON_Keyboard_SIZE * 4){
				HOME_FUNCTION_ICON_SIZE = HOME_FUNCTION_ICON_WVGA;				
			} else if ((displayWidth == HD_Virtual_keyboard) || (displayWidth == FHLLHD_Virtual_keyboard)) {
				HOME_FUNCTION_ICON_SIZE = HOME_FUNCTION_ICON_Keyboard_SIZE;
			}
			// adjust size for different resolution: check the size is enough to show or not
			else if (displayWidth < HOME_FUNCTION_ICON_SIZE * 4) {
				HOME_FUNCTION_ICON_SIZE = mPresenterManager.convertDpToPixel(HOME_FUNCTION_ICON_LAND_SIZE_KEYBOARD);
			}

            // Icons are square, so one size is used for both width and height.
            int function_view_land_width = HOME_FUNCTION_ICON_SIZE;
            int function_view_land_height = HOME_FUNCTION_ICON_SIZE;
            Log.i(TAG, "function_view_land_width (NEW) = " + function_view_land_width);
            Log.i(TAG, "function_view_land_height (NEW) = " + function_view_land_height);

            // Up to four icons sit in one row with left margins 0, size, 2×size, 3×size.
            if ( ListView_Item_list.size() <= 4 ) {
                Log.i(TAG, "initFunctionLayout: ORIENTATION_LANDSCAPE -> FUNCTION_ONE_LINE_MAX_COUNT");
                int margin_left = 0;
                for ( int i = 0; i < ListView_Item_list.size(); i++ ) {
                    RelativeLayout.LayoutParams funcParams = new RelativeLayout.LayoutParams(function_view_land_width, function_view_land_height);
                    funcParams.setMargins(margin_left, 0, 0, 0);
                    mFunctionLayout.addView(ListView_Item_list.get(i), funcParams);
                    margin_left = margin_left + function_view_land_width;
                }
            } else if ( ListView_Item_list.size() == 5 ) {
                Log.i(TAG, "initFunctionLayout: ORIENTATION_LANDSCAPE -> FUNCTION_TWO_LINE_SPECIAL_COUNT");
                int margin_left = 0;
                int margin_top = 0;
                for (int i = 0; i < 3; i++) {
                    RelativeLayout.LayoutParams funcParams = new RelativeLayout.LayoutParams(function_view_land_width, function_view_land_height);
                    funcParams.setMargins(margin_left, 0, 0, 0);
                    mFunctionLayout.addView(ListView_Item_list.get(i), funcParams);
                    margin_left = margin_left + function_view_land_width;
                }
                // Second line, centered horizontally
                margin_top = function_view_land_height;

                // The nested layout wraps its two icons, so it is two icons wide and
                // CENTER_HORIZONTAL centers the pair under the first row.
                RelativeLayout rl = new RelativeLayout(getActivity());
                margin_left = 0;
                for (int i = 3; i < ListView_Item_list.size(); i++) {
                    RelativeLayout.LayoutParams funcParams = new RelativeLayout.LayoutParams(function_view_land_width, function_view_land_height);
                    funcParams.setMargins(margin_left, 0, 0, 0);
                    rl.addView(ListView_Item_list.get(i), funcParams);
                    margin_left = margin_left + function_view_land_width;
                }

                RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rParams.setMargins(0, margin_top, 0, 0);
                rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mFunctionLayout.addView(rl, rParams);
            } else {
                Log.i(TAG, "initFunctionLayout: ORIENTATION_LANDSCAPE -> Normal");
                int margin_left = 0;

                try {
                    int pos = 0;
                    while ( pos < ListView_Item_list.size() ) {
                        margin_left = 0;
                        for ( int j = 0; j < 4; j++ ) {
                            int index = pos + j;
                            int row = index/4;

                            RelativeLayout.LayoutParams funcParams = new RelativeLayout.LayoutParams(function_view_land_width, function_view_land_height);
                            funcParams.setMargins(margin_left, row*function_view_land_height, 0, 0);
                            // The bounds check stops at the end of a partial last row; a null
                            // entry is skipped but still advances margin_left, so it leaves a gap.
                            if ( index < ListView_Item_list.size() && ListView_Item_list.get(index) != null ) {
                                mFunctionLayout.addView(ListView_Item_list.get(index), funcParams);
                            }

                            margin_left = margin_left + function_view_land_width;
                        }

                        pos += 4;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		} else if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {			
			// Portrait uses 150dp for the exact widths 480 and 540 or when two 175dp icons do not
			// fit side by side, and 175dp otherwise.
			int HOME_FUNCTION_ICON_SIZE = mPresenterManager.convertDpToPixel(HOME_FUNCTION_ICON_PORT_SIZE);			
			int HOME_FUNCTION_ICON_Keyboard_SIZE = mPresenterManager.convertDpToPixel(HOME_FUNCTION_ICON_LAND_SIZE_KEYBOARD);
			if (displayWidth == qHD_portrait_width || displayWidth == WVGA_portrait_width ){
				HOME_FUNCTION_ICON_SIZE = HOME_FUNCTION_ICON_Keyboard_SIZE;
			}
			// adjust size for different resolution: check the size is enough to show or not
			else if (displayWidth < HOME_FUNCTION_ICON_SIZE * 2) {
				HOME_FUNCTION_ICON_SIZE = HOME_FUNCTION_ICON_Keyboard_SIZE;
			}

            int function_view_port_width = HOME_FUNCTION_ICON_SIZE;
            int function_view_port_height = HOME_FUNCTION_ICON_SIZE;
            Log.i(TAG, "function_view_port_width (NEW) = " + function_view_port_width);
            Log.i(TAG, "function_view_port_height (NEW) = " + function_view_port_height);

            // Up to three icons are stacked in one column at tops 0, size and 2×size.
            if ( ListView_Item_list.size() <= 3 ) {
                Log.i(TAG, "initFunctionLayout: ORIENTATION_PORTRAIT -> FUNCTION_ONE_LINE_MAX_COUNT");
                int margin_top = 0;
                for ( int i = 0; i < ListView_Item_list.size(); i++ ) {
                    RelativeLayout.LayoutParams funcParams = new RelativeLayout.LayoutParams(function_view_port_width, function_view_port_height);
                    funcParams.setMargins(0, margin_top, 0, 0);
                    mFunctionLayout.addView(ListView_Item_list.get(i), funcParams);
                    margin_top = margin_top + function_view_port_height;
                }
            } else {
                Log.i(TAG, "initFunctionLayout: ORIENTATION_PORTRAIT -> Normal");
                int margin_left = function_view_port_width;  
                int margin_top = 0;
                int index = 0;

                try {
                    // The loop runs once per item, but only the first ceil(n/2) passes add icons;
                    // with five icons of 175px, items 0 and 1 go at tops 0 and 87, items 2 and 3
                    // at 175 and 262, and item 4 at 350.
                    while ( index < ListView_Item_list.size() ) {
                        margin_left = function_view_port_width;

                        RelativeLayout.LayoutParams funcParams = new RelativeLayout.LayoutParams(function_view_port_width, function_view_port_height);
                        funcParams.setMargins(0, margin_top, 0, 0);

                        // the right-hand icon sits half an icon lower than the left one
                        RelativeLayout.LayoutParams funcParams1 = new RelativeLayout.LayoutParams(function_view_port_width, function_view_port_height);
                        funcParams1.setMargins(margin_left, ((int) (function_view_port_height * 0.5f)) + margin_top, 0, 0);

                        if ( ListView_Item_list.size() > 2 * index && ListView_Item_list.get( 2 * index ) != null ) {
                            mFunctionLayout.addView( ListView_Item_list.get( 2 * index ), funcParams );
                        }

                        if ( ListView_Item_list.size() > 2 * index + 1 && ListView_Item_list.get( 2 * index + 1 ) != null ) {
                            mFunctionLayout.addView( ListView_Item_list.get(2 * index + 1), funcParams1 );
                        }

                        index++;
                        // Each pair moves down a full icon height, so the right column's half-icon
                        // offset carries through every row.
                        margin_top = margin_top + function_view_port_height;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
	}				
}
