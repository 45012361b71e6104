/*
 * Shows each CompanionUtilServerData in a list row with its name and a status text. The row
 * layout, view ids and strings are looked up by name at runtime through CompanionUtilResource. The
 * adapter keeps the same list object it passes to ArrayAdapter, so getView reads the items the
 * adapter holds.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData> {
	private static final String TAG = CompanionUtilServerListAdapter.class.getSimpleName();

	private Context mContext;
	private ArrayList<CompanionUtilServerData> mItems;
	private LayoutInflater mInflater;

	CompanionUtilServerListAdapter(Context context, int textViewResourceId, ArrayList<CompanionUtilServerData> objects) {
		super(context, textViewResourceId, objects);
		mItems = objects;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	/**
	 * Reuses convertView when one is given and inflates the column layout only when it is null. A
	 * null item leaves the row with whatever text it was inflated or recycled with.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R_layout("companionutil_layout_column"), parent, false);
		}
		CompanionUtilServerData data = mItems.get(position);
		if (data != null) {
			CompanionUtilLogUtil.d(TAG, "getView pos=" + position + " item.getName=" + data.getName());
			TextView nameTextView = (TextView) v.findViewById(R_id("com_ralverio_companionutil_id_column_name"));
			nameTextView.setText(data.getName());
			TextView statusTextView = (TextView) v.findViewById(R_id("com_ralverio_companionutil_id_column_status"));
			// Status 1 shows running and 2 shows rest. Any other value shows no status, so a
			// recycled row keeps none from its earlier server.
			switch (data.getStatus()) {
			case 1:
				statusTextView.setText(mContext.getResources().getString(R_string(
						"com_ralverio_companionutil_msg_comp_running")));
				break;
			case 2:
				statusTextView.setText(mContext.getResources().getString(R_string(
						"com_ralverio_companionutil_msg_comp_rest")));
				break;
			default:
				statusTextView.setText("");
				break;
			}
		}
		return v;
	}

	/**
	 * Resolves the id by name on every call; getView calls this for each row it binds.
	 */
	private int R_id(String name) {
		return CompanionUtilResource.getResourceId(mContext, "id", name);
	}

	private int R_layout(String name) {
		return CompanionUtilResource.getResourceId(mContext, "layout", name);
	}

	private int R_string(String name) {
		return CompanionUtilResource.getResourceId(mContext, "string", name);
	}
}
