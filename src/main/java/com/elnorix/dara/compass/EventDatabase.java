package com.elnorix.dara.compass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Stores notes in table tblevents and the lists they are filed under in tbllists. A note's day is
 * kept as "dd MMMM yyyy" text with English month names, the key getEventsByDate looks up.
 */
class EventDatabase extends SQLiteOpenHelper {

    private static final String DATE_FORMAT = "dd MMMM yyyy";
    private final Context context;

    public EventDatabase(Context context) {
        super(context, "eventsdb", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tblevents (id INTEGER PRIMARY KEY AUTOINCREMENT, note TEXT, date TEXT, hour TEXT,"
                + " image TEXT, remind INTEGER, coption TEXT, isfinish INTEGER, listid INTEGER, lat TEXT, lng TEXT,"
                + " month TEXT, year TEXT, alarmid INTEGER, widgetid TEXT)");
        db.execSQL("CREATE TABLE tbllists (id INTEGER PRIMARY KEY, name TEXT)");
        // "All" (-1) heads the list screen's spinner; the note form offers the others, and its
        // spinner position is the list id, so they are numbered from 0.
        String[] names = {context.getString(R.string.list_all), context.getString(R.string.list_personal),
                context.getString(R.string.list_work)};
        for (int i = 0; i < names.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("id", i - 1);
            cv.put("name", names[i]);
            db.insert("tbllists", null, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tblevents");
        db.execSQL("DROP TABLE IF EXISTS tbllists");
        onCreate(db);
    }

    private ContentValues toValues(NoteEvent event) {
        ContentValues cv = new ContentValues();
        cv.put("note", event.getNote());
        cv.put("date", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(event.getDate().getTime()));
        cv.put("hour", event.getHour());
        cv.put("image", event.getImage());
        cv.put("remind", event.getRemind());
        cv.put("coption", event.getCOption());
        cv.put("isfinish", event.getIsFinish());
        cv.put("listid", event.getListId());
        cv.put("lat", event.getLat());
        cv.put("lng", event.getLng());
        cv.put("month", event.getMonth());
        cv.put("year", event.getYear());
        cv.put("alarmid", event.getAlarmId());
        cv.put("widgetid", event.getWidgetId());
        return cv;
    }

    /**
     * A note that already has an id (an imported one) keeps it; otherwise the table numbers it.
     * Returns the row id, or -1 on failure.
     */
    public long addEvent(NoteEvent event) {
        ContentValues cv = toValues(event);
        if (event.getId() != null && !event.getId().isEmpty()) {
            cv.put("id", event.getId());
        }
        return getWritableDatabase().insert("tblevents", null, cv);
    }

    /**
     * Returns the number of rows changed.
     */
    public int updateEvent(NoteEvent event, String id) {
        return getWritableDatabase().update("tblevents", toValues(event), "id=?", new String[]{id});
    }

    public boolean hasEvent(String id) {
        Cursor c = getReadableDatabase().query("tblevents", new String[]{"id"}, "id=?", new String[]{id}, null, null, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /**
     * Notes with an alarm id of alarmId or more; a note that came in by import has none (0).
     */
    public List<NoteEvent> getEvents(int alarmId) {
        return queryEvents("alarmid>=?", new String[]{String.valueOf(alarmId)});
    }

    /**
     * Notes of the given month (1 to 12) and year; an empty value matches any.
     */
    public List<NoteEvent> getEvents(String month, String year) {
        return queryEvents("(?='' OR month=?) AND (?='' OR year=?)", new String[]{month, month, year, year});
    }

    /**
     * The date is "dd MMMM yyyy" text with English month names.
     */
    public List<NoteEvent> getEventsByDate(String date) {
        return queryEvents("date=?", new String[]{date});
    }

    /**
     * A negative list id gives the notes of every list.
     */
    public List<NoteEvent> getEventsByList(int listId) {
        if (listId < 0) return queryEvents(null, null);
        return queryEvents("listid=?", new String[]{String.valueOf(listId)});
    }

    private List<NoteEvent> queryEvents(String selection, String[] args) {
        List<NoteEvent> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("tblevents", null, selection, args, null, null, "id");
        while (c.moveToNext()) {
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(c.getString(c.getColumnIndex("date"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            NoteEvent event = new NoteEvent(calendar, c.getString(c.getColumnIndex("note")));
            event.setId(c.getString(c.getColumnIndex("id")));
            event.setHour(c.getString(c.getColumnIndex("hour")));
            event.setImage(c.getString(c.getColumnIndex("image")));
            event.setRemind(c.getInt(c.getColumnIndex("remind")));
            event.setCOption(c.getString(c.getColumnIndex("coption")));
            event.setIsFinish(c.getInt(c.getColumnIndex("isfinish")));
            event.setListId(c.getInt(c.getColumnIndex("listid")));
            event.setLat(c.getString(c.getColumnIndex("lat")));
            event.setLng(c.getString(c.getColumnIndex("lng")));
            event.setMonth(c.getString(c.getColumnIndex("month")));
            event.setYear(c.getString(c.getColumnIndex("year")));
            event.setAlarmId(c.getInt(c.getColumnIndex("alarmid")));
            event.setWidgetId(c.getString(c.getColumnIndex("widgetid")));
            list.add(event);
        }
        c.close();
        return list;
    }

    /**
     * Every list, "All" (-1) first.
     */
    public List<NoteList> getLists() {
        List<NoteList> lists = new ArrayList<>();
        Cursor c = getReadableDatabase().query("tbllists", null, null, null, null, null, "id");
        while (c.moveToNext()) {
            lists.add(new NoteList(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name"))));
        }
        c.close();
        return lists;
    }

    /**
     * Names of the lists a note can be filed under, in id order, so a position is a list id.
     */
    public ArrayList<String> getListNames() {
        ArrayList<String> names = new ArrayList<>();
        Cursor c = getReadableDatabase().query("tbllists", new String[]{"name"}, "id>=?", new String[]{"0"}, null, null, "id");
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }
}
