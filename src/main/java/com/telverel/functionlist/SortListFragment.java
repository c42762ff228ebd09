/*
 * Shows the function items as a drag-sortable list: the view binds a DragListView to a
 * DragListAdapter over the FunctionListItem that getInstance returns, and the current order is
 * saved through that same object when the view is torn down.
 */
package com.telverel.functionlist;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

public class SortListFragment extends Fragment {

	DragListView mListView;
	DragListAdapter mAdapter;
	FunctionListItem mFunctionListItem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.vitali_function_list_view, container, false);
		mListView = (DragListView)v.findViewById(R.id.listview);
		mFunctionListItem = FunctionListItem.getInstance(getActivity(), false);
		mAdapter = new DragListAdapter(getActivity(), mFunctionListItem, false);
		mListView.setAdapter(mAdapter);	
		return v;
	}

	@Override
    public void onResume() {
		((MainActivity) getActivity()).refreshUI(5);
        super.onResume();
	}

	@Override
	public void onDestroyView()
	{
        ((MainActivity) getActivity()).refreshUI(5);
		// mFunctionListItem is only assigned in onCreateView, so this saves whatever order the
		// drag list holds when the view goes away.
		mFunctionListItem.SaveDragList();
		super.onDestroyView();
}	

}
