/*
 * Shows each list's name both in the closed spinner and in every drop-down row, passing both paths
 * through one helper.
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter showing each list's name, closed and in the drop-down.
 */
class NoteListAdapter extends ArrayAdapter<NoteList> {

    private final int textViewId;

    public NoteListAdapter(Context context, int layoutResourceId, int textViewResourceId, List<NoteList> lists) {
        super(context, layoutResourceId, textViewResourceId, lists);
        this.textViewId = textViewResourceId;
    }

    /**
     * textViewId must name a TextView inside the row layout, or findViewById returns null and
     * setText throws.
     */
    private View showName(int position, View view) {
        ((TextView) view.findViewById(textViewId)).setText(getItem(position).getName());
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the view and writes the item's toString(). NoteList
        // declares none, so that text is Object's default until showName writes getName() over it.
        return showName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down takes the same path as getView, so the open list shows the same names as
        // the closed spinner.
        return showName(position, super.getDropDownView(position, convertView, parent));
    }
}
