/*
 * Lets the base ArrayAdapter inflate or recycle each row, then replaces its text with the note and
 * attaches a click listener that passes the whole NoteEvent as a Parcelable extra under action
 * "editnote".
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each note's text in its row; a tap opens the note in AddNoteActivity for editing.
 */
class EventAdapter extends ArrayAdapter<NoteEvent> {

    private final int textViewId;

    public EventAdapter(Context context, int layoutResourceId, int textViewResourceId, List<NoteEvent> events) {
        super(context, layoutResourceId, textViewResourceId, events);
        this.textViewId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row and writes the item's toString() into
        // textViewResourceId; the next line overwrites that with the note text.
        View view = super.getView(position, convertView, parent);
        final NoteEvent event = getItem(position);
        ((TextView) view.findViewById(textViewId)).setText(event.getNote());
        // The listener is set again on every bind, replacing the one a recycled row had for its
        // former item, so each row opens its current note.
        view.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), AddNoteActivity.class);
            intent.setAction("editnote");
            intent.putExtra("event", event);
            getContext().startActivity(intent);
        });
        return view;
    }
}
