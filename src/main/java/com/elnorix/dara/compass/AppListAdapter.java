/*
 * Binds each AppInfo to a row inflated from the given layout, writing the name and description and
 * reusing recycled rows.
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row adapter for AppInfo entries: the app name in txt_name and its description in txt_status.
 */
class AppListAdapter extends ArrayAdapter<AppInfo> {

    private final int layoutResId;
    private final LayoutInflater inflater;

    public AppListAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList<AppInfo> objects) {
        super(context, layoutResourceId, textViewResourceId, objects);
        layoutResId = layoutResourceId;
        // The inflater is fetched once here, so getView does not look it up for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // This inflates only when no recycled row is passed; false uses parent for layout
            // params without attaching the row, as a ListView requires.
            convertView = inflater.inflate(layoutResId, parent, false);
        }
        // A recycled row still holds the previous item's texts until both setText calls below
        // overwrite them.
        AppInfo app = getItem(position);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(app.getName());
        ((TextView) convertView.findViewById(R.id.txt_status)).setText(app.getDescription());
        return convertView;
    }
}
