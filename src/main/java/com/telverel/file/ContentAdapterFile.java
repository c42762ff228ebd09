/*
 * List adapter that shows each FileInfoList entry as a row with its name and a document-type icon.
 * The constructor decodes the five icons once, and every row shares them. getView reuses rows
 * through a ViewHolder kept in the view tag and picks the icon by matching the lowercased type
 * string. releaseBitmap recycles those shared icons, so rows must no longer be drawn afterwards.
 */
package com.telverel.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wifidocutil.Cus_ArrayList;

public class ContentAdapterFile extends BaseAdapter {
	private LayoutInflater mInflater;
	private Bitmap mIconDoc, mIconExl, mIconPpt, mIconPdf,mIconTxt;
	private Cus_ArrayList<FileInfoList> items;
	private Context mContext = null;
	/**
	 * context must be a MainActivity, because getView casts it to read the text size.
	 */
	public ContentAdapterFile (Context context, Cus_ArrayList<FileInfoList> items) {
		mInflater = LayoutInflater.from(context);
		this.items = items;
		mIconDoc = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_doc);
		mIconExl = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_xsl);
		mIconPpt = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_ppt);
		mIconTxt = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_txt);
		mIconPdf = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pdf);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, since items has no separate key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A new row is inflated and its views are looked up once; a reused row takes its holder
		// back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.vitali_file_item, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(com.artifex.solib.R.id.text);
			try	{
				holder.icon=  (ImageView) convertView.findViewById(com.artifex.solib.R.id.icon);
			} catch (Exception e){
				Log.e("AWSENDER", e.toString());
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The tests run in order and stop at the first match, so any type containing "doc", "docx"
		// included, gets the document icon before the spreadsheet test runs; "pps" also maps to
		// the presentation icon.
		if ((items.get(position).type.toLowerCase().contains("doc")) || (items.get(position).type.toLowerCase().contains("docx"))) {
			holder.text.setText(" "+items.get(position).name);
			holder.icon.setImageBitmap(mIconDoc);
		}else if ((items.get(position).type.toLowerCase().contains("xls")) || (items.get(position).type.toLowerCase().contains("xlsx"))) {
			holder.text.setText(" "+items.get(position).name);
			holder.icon.setImageBitmap(mIconExl);
		}else if(((items.get(position).type.toLowerCase().contains("ppt")) || items.get(position).type.toLowerCase().contains("pptx")) || items.get(position).type.toLowerCase().contains("pps")){
			holder.text.setText(" "+items.get(position).name);
			holder.icon.setImageBitmap(mIconPpt);
		}else if (items.get(position).type.toLowerCase().contains("pdf")) {
			holder.text.setText(" "+items.get(position).name);
			holder.icon.setImageBitmap(mIconPdf);
		}else if (items.get(position).type.toLowerCase().contains("txt")) {
			holder.text.setText(" "+items.get(position).name);
			holder.icon.setImageBitmap(mIconTxt);
		}
		// The text size is applied again on every bind, so reused rows follow the current setting.
		holder.text.setTextSize(((MainActivity)mContext).mTypeSetting.getFileTextSize());
		return convertView;
	}

	private class ViewHolder {
		TextView text;
		ImageView icon;
	}
	
	/**
	 * Recycles the shared icons and clears the fields; rows already showing these icons must not
	 * be drawn after this call.
	 */
	public void releaseBitmap(){
		if(mIconDoc != null)
			mIconDoc.recycle();
		if(mIconExl != null)
			mIconExl.recycle();
		if(mIconPpt != null)
			mIconPpt.recycle();
		if(mIconPpt != null)
			mIconPpt.recycle();
		if(mIconTxt != null)
			mIconTxt.recycle();
		if(mIconPdf != null)
			mIconPdf.recycle();
		
		mIconDoc = null;
		mIconExl = null;
		mIconPpt = null;
		mIconTxt = null;
		mIconPdf = null;
	}
}
