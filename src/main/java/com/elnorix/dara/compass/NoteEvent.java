/*
 * A dated note as the note form, the list screen and the CSV export see it. It travels between the
 * screens as the "result" and "event" extras, so it is Parcelable. The form and the CSV code name
 * some values twice: the hour (time/hour), the image name (imageName/image), the list index
 * (listPosition/listId, the form's spinner position is the list id), the counting option
 * (repeat/cOption), the finished flag (finished/isFinish), and the coordinates (latitude/lat,
 * longitude/lng). Each pair reads and writes one field.
 */
package com.elnorix.dara.compass;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NoteEvent implements Parcelable {

    /**
     * Starts empty rather than null; EventDatabase.addEvent stores a given id only when this is
     * non-empty, so a new note is numbered by the table.
     */
    private String id = "";
    private String note;
    /**
     * Must be non-null before the note is parcelled, since writeToParcel reads its milliseconds.
     */
    private Calendar date;
    private String time;
    private String imageName;
    private String repeat;
    private int remind;
    private int finished;
    private int listId;
    private String latitude;
    private String longitude;
    /**
     * Kept as text; EventDatabase.getEvents(month, year) compares these strings directly with its
     * arguments.
     */
    private String month;
    private String year;
    /**
     * 0 until an alarm id is given; the note form gives every note it saves alarm id 3.
     */
    private int alarmId;
    private String widgetId;

    public NoteEvent(Calendar date, String note) {
        this.date = date;
        this.note = note;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNote() {
        return note;
    }

    public Calendar getDate() {
        return date;
    }

    /**
     * Returns the same Calendar as getDate, not a copy, so changing it changes this note's date.
     */
    public Calendar getCalendar() {
        return date;
    }

    /**
     * Sets the day from the dd/M/yyyy text the form and the CSV use; text that does not parse
     * leaves the date as it is.
     */
    public void setDate(String text) {
        try {
            // The result goes into a fresh Calendar and is assigned only after parse succeeds. A
            // failure therefore cannot leave the date half set.
            Calendar calendar = Calendar.getInstance();
            // The parse sets midnight in the default time zone. SimpleDateFormat is lenient by
            // default: "5/3/2024" gives 5 March 2024, and "31/2/2024" rolls over to 2 March 2024.
            calendar.setTime(new SimpleDateFormat("dd/M/yyyy", Locale.US).parse(text));
            date = calendar;
        } catch (ParseException e) {
            // A failure is only printed; callers cannot tell that the date kept its old value.
            e.printStackTrace();
        }
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getHour() {
        return time;
    }

    public void setHour(String hour) {
        this.time = hour;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImage() {
        return imageName;
    }

    public void setImage(String image) {
        this.imageName = image;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public String getCOption() {
        return repeat;
    }

    public void setCOption(String cOption) {
        this.repeat = cOption;
    }

    public int getRemind() {
        return remind;
    }

    public void setRemind(int remind) {
        this.remind = remind;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public int getIsFinish() {
        return finished;
    }

    public void setIsFinish(int isFinish) {
        this.finished = isFinish;
    }

    public int getListPosition() {
        return listId;
    }

    public void setListPosition(int listPosition) {
        this.listId = listPosition;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLat() {
        return latitude;
    }

    public void setLat(String lat) {
        this.latitude = lat;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLng() {
        return longitude;
    }

    public void setLng(String lng) {
        this.longitude = lng;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel field for field; a
        // new field needs a matching line in both places.
        dest.writeString(id);
        dest.writeString(note);
        // Only the instant in milliseconds is written; the reading side rebuilds it with
        // Calendar.getInstance(), in its own default time zone.
        dest.writeLong(date.getTimeInMillis());
        // writeString accepts null, so unset string fields come back as null.
        dest.writeString(time);
        dest.writeString(imageName);
        dest.writeString(repeat);
        dest.writeInt(remind);
        dest.writeInt(finished);
        dest.writeInt(listId);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(month);
        dest.writeString(year);
        dest.writeInt(alarmId);
        dest.writeString(widgetId);
    }

    public static final Creator<NoteEvent> CREATOR = new Creator<NoteEvent>() {
        @Override
        public NoteEvent createFromParcel(Parcel in) {
            // The id and note are read first because the constructor needs the note and the date
            // before the other fields can be set.
            String id = in.readString();
            String note = in.readString();
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(in.readLong());
            NoteEvent event = new NoteEvent(date, note);
            // Fields are set directly, which the nested class may do; the id keeps whatever was
            // written, including "".
            event.id = id;
            event.time = in.readString();
            event.imageName = in.readString();
            event.repeat = in.readString();
            event.remind = in.readInt();
            event.finished = in.readInt();
            event.listId = in.readInt();
            event.latitude = in.readString();
            event.longitude = in.readString();
            event.month = in.readString();
            event.year = in.readString();
            event.alarmId = in.readInt();
            event.widgetId = in.readString();
            return event;
        }

        @Override
        public NoteEvent[] newArray(int size) {
            return new NoteEvent[size];
        }
    };
}
