/*
 * Shows a form for creating or editing a dated note and turns it into a NoteEvent. The form holds
 * text, a date in dd/M/yyyy form, an hour, a repeat choice, a list position, a finished flag and a
 * "lat,lng" location. onCreate wires the widgets to handler methods. When the launching intent's
 * action is "editnote", it fills the form from the passed NoteEvent and switches to edit mode.
 * Saving calls parseDateField to fill selectedDate, then buildEvent to copy the shared fields into
 * a NoteEvent; a new note is inserted and returned as the activity result, while an edit updates
 * the row by eventId. onPostResume recolors the labels from stored color preferences.
 */
package com.elnorix.dara.compass;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddNoteActivity extends AppCompatActivity {

    private EditText
            noteEditText, locationEditText;
    private EditText dateEditText, timeEditText;
    private ConstraintLayout backgroundLayout;
    private SharedPreferences preferences;
    private EventDatabase eventDatabase;
    private Switch remindSwitch;
    private Button imageButton;
    private Uri imageUri;
    /**
     * Stored in pendingRequest before the picker is launched; the result callback only handles the
     * result when pendingRequest equals this value.
     */
    private final int imageRequestCode = 10;
    private CheckBox finishCheckBox;
    /**
     * Registered in the constructor, because the Activity Result API requires registration before
     * the activity reaches the started state.
     */
    ActivityResultLauncher<Intent> imagePickerLauncher;
    /**
     * The last name passed to loadImage, carried into buildEvent; "na" means no image.
     */
    private String imageName = "na";
    /**
     * repeatValue is "0" for the all-days choice and "1" for the other radio button; latitude and
     * longitude are kept as text and may stay empty.
     */
    private String dateText, repeatValue = "0", timeText = "", latitude, longitude;
    private int spinnerPosition = 0, finishFlag = 0, pendingRequest = 0;
    /**
     * Set by parseDateField; buildEvent falls back to the current time while it is still null.
     */
    private Calendar selectedDate;
    private MaterialCalendarView calendarView;
    /**
     * True once the activity is launched with the "editnote" action; it selects the update path
     * instead of the insert path.
     */
    private Boolean isEditing = false;
    /**
     * Id of the note being edited; it stays empty for a new note, and an empty id also prevents
     * alarm scheduling on edit.
     */
    private String eventId = "";
    /**
     * onAddNoteClick returns early when this is true; the code here only ever assigns false.
     */
    private boolean isDone = false;

    /**
     * Starts the coordinates as empty strings so that openMap and buildEvent can compare them
     * without null checks.
     */
    public AddNoteActivity() {
        latitude = "";
        longitude = "";
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled pick returns a different code and leaves imageUri unchanged.
                        if (result.getResultCode() == RESULT_OK) {
                            Intent resultIntent = result.getData();
                            if (pendingRequest == imageRequestCode)//gallery
                            {
                                imageUri = resultIntent.getData();
                                // A persistable grant keeps the picked document readable later;
                                // such grants are available for URIs that come from
                                // ACTION_OPEN_DOCUMENT, which pickImage uses.
                                getContentResolver().takePersistableUriPermission(imageUri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                                } catch (FileNotFoundException e) {
                                }
                            }

                        }
                    }
                });
    }

    /**
     * Opens the system document picker for a single image from the listed MIME types, and records
     * the request code so the callback treats the result as a gallery pick.
     */
    private void pickImage() {
        Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        galleryIntent.setType("image/*");
        String[] mimetypes =
                {"image/jpeg", "image/png", "image/webp", "image/bmp", "image/gif", "image/x-nikon-nef", "image/x-canon-cr2", "image/x-adobe-dng"};
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        pendingRequest = imageRequestCode;
        imagePickerLauncher.launch(galleryIntent);
    }

    /**
     * Reads the date field in the form day/month/four-digit year, with the month unpadded (March
     * is 3), and stores it in selectedDate. A blank field only shows a toast and leaves
     * selectedDate as it was.
     */
    private void parseDateField() {
        String strDate = dateEditText.getText().toString().trim();
        if (!strDate.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy", Locale.US);
            Date date = null;
            try {
                date = sdf.parse(dateEditText.getText().toString().trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Both callers run this inside a try block; saveAndFinish turns any exception into the
            // save-failure toast.
            selectedDate = Calendar.getInstance();
            selectedDate.setTime(date);
        } else {
            Toast.makeText(this, "Date can't be blank.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the date_dialog layout as a cancelable dialog; any exception while building it is
     * printed and no picker appears.
     */
    @SuppressLint("ResourceType")
    private void showDatePicker() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.date_dialog);
            dialog.setCancelable(true);
            final MaterialCalendarView materialCalendarView = dialog.findViewById(R.id.calendarView);
            materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
                @Override
                public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                    Calendar calendar = Calendar.getInstance();
                    // CalendarDay's month is 0-based, as Calendar's MONTH field is.
                    calendar.set(date.getYear(), date.getMonth(), date.getDay());
                    NoteEvent event = new NoteEvent(calendar, "");
                    dateEditText.setText(formatDate(calendar.getTime()));
                    // dateText is the base that updateDateFromDays adds to, so picking a date
                    // resets that base.
                    dateText = dateEditText.getText().toString().trim();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the date field to the base date plus the typed number of days; an empty base means
     * today and empty text means 0. Negative values move the date back; text that is not an
     * integer leaves the field unchanged.
     */
    private void updateDateFromDays(String dateText, CharSequence text) {
        String currentdate = dateText;
        if (currentdate.isEmpty())
            currentdate = formatDate(Calendar.getInstance().getTime());

        String toadd = text.toString().trim();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy", Locale.US);
        try {
            int daystoadd = Integer.parseInt(toadd.isEmpty() ? "0" : toadd);
            Date date = sdf.parse(currentdate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.add rolls across month and year ends: the 28th of the second month in a
            // non-leap year plus 3 gives the 3rd of the third month.
            calendar.add(Calendar.DAY_OF_MONTH, daystoadd);
            // Only the field changes and dateText keeps its base, so each keystroke recomputes
            // from the same start instead of adding to the previous result.
            dateEditText.setText(formatDate(calendar.getTime()));

        } catch (ParseException | NumberFormatException e) {
            // A lone minus sign, typed before the digits, leaves the date field as it is.
            e.printStackTrace();
        }

    }

    /**
     * Insert path: parses the date, builds the event, adds it to the database, returns it under
     * the "result" extra with RESULT_OK and closes the screen. Any exception along the way shows
     * the save-failure toast and keeps the screen open.
     */
    private void saveAndFinish() {
        try {
            parseDateField();
            Intent intent = new Intent();
            NoteEvent event = buildEvent();
            eventDatabase.addEvent(event);
            intent.putExtra("result", event);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.savefail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the event mostly from activity fields rather than widgets. The finished flag is first
     * copied from finishFlag and then overwritten from the checkbox, so the checkbox decides.
     */
    private NoteEvent buildEvent() {
        if (selectedDate == null) selectedDate = Calendar.getInstance();
        NoteEvent event = new NoteEvent(selectedDate, noteEditText.getText().toString());
        NoteEvent out = new NoteEvent(selectedDate, "");
        event.setImageName(imageName);
        event.setRepeat(repeatValue);
        event.setTime(timeText);
        int alarmID = 3;
        event.setAlarmId(alarmID);
        event.setListPosition(spinnerPosition);
        event.setFinished(finishFlag);
        if (remindSwitch.isChecked())
            event.setRemind(1);
        else event.setRemind(0);

        if (finishCheckBox.isChecked())
            event.setFinished(1);
        else event.setFinished(0);

        // Calendar.MONTH is 0-based, so adding 1 stores the month as text from 1 to 12; March
        // becomes "3".
        int month = selectedDate.get(Calendar.MONTH) + 1;
        event.setMonth(String.valueOf(month));
        int year = selectedDate.get(Calendar.YEAR);
        event.setYear(String.valueOf(year));
        // The widget id is always the text "0_wid".
        event.setWidgetId(0 + "_wid");
        event.setLatitude(latitude);
        event.setLongitude(longitude);
        return event;
    }

    /**
     * Turns the stored int back into a color by way of hex text: opaque black 0xFF000000 becomes
     * "ff000000" and parses back to the same value. When bg_color is unset, the R.color.black
     * resource is the default.
     */
    private int getBackgroundColor(SharedPreferences preferences) {
        String mycolor = Integer.toHexString(preferences.getInt("bg_color", getResources().getColor(R.color.black)));
        return Color.parseColor("#" + mycolor);
    }

    /**
     * Stores the name in imageName, then looks for the file in app-specific external
     * storage and then in internal files. The file is decoded through a FileProvider content URI.
     * Returns null for a null, "na" or empty name, and when decoding throws IOException.
     */
    private Bitmap loadImage(String filename) {
        imageName = filename;
        if (filename != null && !filename.equals("na") && !imageName.isEmpty()) {
            Bitmap b = null;
            File file = new File(this.getExternalFilesDir(null) + File.separator + imageName);

            if (!file.exists()) {
                file = new File(this.getFilesDir() + File.separator + imageName);
            }
            Uri uri = FileProvider.getUriForFile(this, "com.elnorix.dara.compass_pro", file);

            try {
                b = MediaStore.Images.Media.getBitmap(
                        this.getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return b;
        } else
            return null;
    }

    // Builds a text such as "10 (1 weeks 3) until" for the given day difference.
    private String formatDaysText(long day_difference, Context context) {
        String text = "";
        // A positive difference uses the until string, zero uses today, and a negative one uses
        // since with the absolute value. From 7 days on, the count is split into weeks and
        // remaining days: 10 gives 1 week and 3 days, while 14 gives 2 weeks with the close string
        // in place of a remainder.
        if (day_difference > 0) {
            if (day_difference < 7) {
                text = day_difference + " " + context.getString(R.string.until);
            } else {
                int daystoshow = (int) day_difference;
                text = day_difference + context.getString(R.string.openbr) + daystoshow / 7 + " " + context.getString(R.string.weeks) +
                        ((daystoshow % 7 == 0) ? (context.getString(R.string.close) + context.getString(R.string.un)) : " " + daystoshow % 7 + context.getString(R.string.closebr) + context.getString(R.string.un));
            }
        } else if (day_difference == 0) {
            text = context.getString(R.string.today);
        } else {
            long dd = Math.abs(day_difference);
            if (dd < 7) {
                text = dd + " " + context.getString(R.string.since);
            } else {
                int daystoshow = (int) dd;
                text = dd + context.getString(R.string.openbr) + daystoshow / 7 + " " + context.getString(R.string.weeks) +
                        ((daystoshow % 7 == 0) ? (context.getString(R.string.close) + context.getString(R.string.sin)) : " " + daystoshow % 7 + context.getString(R.string.closebr) + context.getString(R.string.sin));
            }
        }
        return text;
    }

    /**
     * The pattern must match the one parsed in parseDateField and updateDateFromDays, or dates
     * written to the field would not read back.
     */
    private static String formatDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/M/yyyy", Locale.US);
        String dstring = formatter.format(date);
        return dstring;
    }

    /**
     * Uses the same hex round trip as getBackgroundColor, with white as the default when
     * clock_color is unset.
     */
    @SuppressLint("ResourceType")
    private int getTextColor(SharedPreferences preferences) {
        int textColor = Color.WHITE;
        String hexColor = Integer.toHexString(preferences.getInt("clock_color", textColor));
        String colorText = "#" + hexColor;
        return Color.parseColor(colorText);
    }

    /**
     * Opens the picker only when the field gains focus, so leaving the field does nothing.
     */
    private void onDateFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            showDatePicker();
        }
    }

    /**
     * Acts only in edit mode, where this button is made visible. After checking that the note and
     * date are not blank, it saves the form as a new entry through saveAndFinish instead of
     * updating the edited one.
     */
    private void onAddNewClick(View view) {
        if (isEditing) {
            if (!noteEditText.getText().toString().trim().isEmpty() && !dateEditText.getText().toString().trim().isEmpty()) {
                timeText = timeEditText.getText().toString().trim();
                String strLatlong = locationEditText.getText().toString().trim();
                String[] arrLatLong = strLatlong.split(",");
                // The same coordinate rule as onAddNoteClick.
                if (strLatlong.length() > 5 && arrLatLong.length > 1) {
                    latitude = arrLatLong[0];
                    longitude = arrLatLong[1];
                }
                saveAndFinish();

            } else {
                Toast.makeText(this, getString(R.string.blankerror), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onAddNoteClick(View view) {
        if (noteEditText.getText().toString().trim().isEmpty() || dateEditText.getText().toString().trim().isEmpty()) {
            Toast.makeText(AddNoteActivity.this, getString(R.string.blankerror), Toast.LENGTH_SHORT).show();
            return;
        }
        timeText = timeEditText.getText().toString().trim();
        String strLatlong = locationEditText.getText().toString().trim();
        // Text of five characters or fewer, or text without a comma, leaves the previous
        // coordinates in place. "1.5,2.5" gives "1.5" and "2.5", and any part after a second comma
        // is dropped.
        if (!strLatlong.equals("") && strLatlong.length() > 5) {
            String[] arrLatLong = strLatlong.split(",");
            if (arrLatLong.length > 1) {
                latitude = arrLatLong[0];
                longitude = arrLatLong[1];
            }
        }
        if (isDone) return;
        if (!isEditing) {
            saveAndFinish();
        } else {//editing
            try {
                parseDateField();
                NoteEvent event = buildEvent();

                long result = -1;
                // An alarm is scheduled only for a reminder on a stored note; the title is the day
                // count from now to the note date, worded by formatDaysText.
                if (event.getRemind() == 1 && !eventId.isEmpty()) {//remind
                    Class<?> cls = AlarmReceiver.class;
                    String content = event.getNote();
                    long days = DateUtils.daysBetween(Calendar.getInstance(), event.getDate());
                    String title = formatDaysText(days, AddNoteActivity.this);
                    AlarmScheduler.scheduleAlarm(this, cls, event.getDate().getTime(), content, title);
                }
                    // The update runs whether or not an alarm was scheduled; a return value above
                    // 0 counts as success.
                    result = eventDatabase.updateEvent(event, eventId);
                    if (result > 0)
                        Toast.makeText(AddNoteActivity.this, getString(R.string.editevent), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(AddNoteActivity.this, getString(R.string.editerr), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                // Shows the exception's own message; neither branch of the edit path closes the
                // screen.
                Toast.makeText(AddNoteActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onImageClick(View view) {
        pickImage();
    }

    /**
     * Maps the two radio buttons to repeat codes; any other id leaves repeatValue unchanged.
     */
    private void onRepeatChanged(RadioGroup rgroup, int checkedId) {
        switch (checkedId) {
            case R.id.radio_except:
                repeatValue = "1";
                break;
            case R.id.radio_alldays:
                repeatValue = "0";
                break;
        }
    }

    /**
     * Only the hour goes into the field; minutes and seconds are dropped, and the hour ends up in
     * timeText when the note is saved.
     */
    private void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute, int second) {
        String hour = String.valueOf(hourOfDay);
        timeEditText.setText(hour);
    }

    /**
     * Builds the picker when the field gains focus, limited to 0:00 through 23:00 and given the
     * stored background color.
     */
    private void showTimePicker(View view, boolean hasFocus) {
        if (hasFocus) {
            TimePickerDialog tpd = TimePickerDialog.newInstance(null, false);
            tpd.setMaxTime(23, 0, 0);
            tpd.setMinTime(0, 0, 0);
            tpd.enableMinutes(false);
            tpd.enableSeconds(false);
            tpd.dismissOnPause(true);
            tpd.setCancelText(getString(R.string.cancel));
            tpd.setOkText(getString(R.string.ok));
            tpd.setAccentColor(getBackgroundColor(preferences));
            tpd.show(this.getSupportFragmentManager(), "Select hour");
            // The listener is attached after show and passes the chosen time to onTimeSet.
            tpd.setOnTimeSetListener((dialog, hourOfDay, minute, second) -> onTimeSet(dialog, hourOfDay, minute, second));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        //region init
        backgroundLayout = findViewById(R.id.bg);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        eventDatabase = new EventDatabase(this);
        Button addNoteButton = (Button) findViewById(R.id.addNoteButton);
        Button addNewButton = (Button) findViewById(R.id.addNewButton);
        timeEditText = findViewById(R.id.timeEditText);
        remindSwitch = findViewById(R.id.remindswitch);
        // The reminder switch is hidden, but edit mode still sets it from the stored note, and
        // buildEvent reads it.
        remindSwitch.setVisibility(View.GONE);
        imageButton = findViewById(R.id.imageButton);
        locationEditText = findViewById(R.id.latEditText);
        noteEditText = findViewById(R.id.noteEditText);
        dateEditText = findViewById(R.id.dateEditText);
        RadioGroup rgroup = findViewById(R.id.rgroup);
        final RadioButton alldaysRadio = findViewById(R.id.radio_alldays);
        // All days is checked by default, which matches the initial repeatValue of "0".
        alldaysRadio.setChecked(true);
        final RadioButton exceptWeekendsRadio = findViewById(R.id.radio_except);
        finishCheckBox = findViewById(R.id.chfinish);
        final Spinner spinner = findViewById(R.id.spList);
        dateEditText.setText(formatDate(Calendar.getInstance().getTime()));
        // Today's date becomes the first base for the days field.
        dateText = dateEditText.getText().toString();
        dateEditText.setOnFocusChangeListener((view, hasFocus) -> onDateFocusChange(view, hasFocus));
        // The spinner lists names from EventDatabase; buildEvent stores the selected index, not
        // the name.
        ArrayList<String> listNames = eventDatabase.getListNames();
        ArrayAdapter<String> adp1 = new ArrayAdapter<String>(AddNoteActivity.this,
                android.R.layout.simple_spinner_item, listNames);
        adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adp1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

                spinnerPosition = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        final EditText daysEditText = (EditText) findViewById(R.id.dayEditText);
        daysEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // The date is recomputed on every keystroke from the unchanged base dateText.
                updateDateFromDays(dateText, s);
            }
        });

        locationEditText.setHint(getString(R.string.lat) + "," + getString(R.string.lng));
        //endregion
        Intent intent = getIntent();
        // Edit mode depends only on the action, so a missing or non-NoteEvent extra still sets
        // isEditing while eventId stays empty.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("editnote")) {//edit
            Parcelable extra = intent.getParcelableExtra("event");
            isEditing = true;
            if (extra instanceof NoteEvent) {
                NoteEvent event = (NoteEvent) extra;
                eventId = event.getId();
                noteEditText.setText(event.getNote());
                dateEditText.setText(formatDate(event.getDate().getTime()));
                // Also sets imageName to this note's image, so buildEvent keeps it on
                // save.
                loadImage(event.getImageName());
                if (event.getRemind() == 1)
                    remindSwitch.setChecked(true);
                else
                    remindSwitch.setChecked(false);
                timeEditText.setText(event.getTime());
                repeatValue = event.getRepeat();
                // Any repeat code other than "0" checks the second radio button.
                if (repeatValue.equals("0")) {
                    alldaysRadio.setChecked(true);
                } else {
                    exceptWeekendsRadio.setChecked(true);
                }
                addNewButton.setVisibility(View.VISIBLE);
                finishFlag = event.getFinished();
                if (finishFlag == 1) {
                    finishCheckBox.setChecked(true);
                } else
                    finishCheckBox.setChecked(false);
                spinnerPosition = event.getListPosition();
                // Restores the saved list index; it assumes the list names are still in the same
                // order.
                spinner.setSelection(spinnerPosition);
                latitude = event.getLatitude();
                longitude = event.getLongitude();
                locationEditText.setText(latitude + "," + longitude);

            }
        } else if (intent != null) {
            isDone = false;
            isEditing = false;
            // A new note may receive a starting Location under the "location" extra; its
            // coordinates fill the field as "lat,lng".
            Location location = intent.getParcelableExtra("location");
            if (location != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                locationEditText.setText(latitude + "," + longitude);
            }
        }

        addNewButton.setOnClickListener(v -> onAddNewClick(v));
        addNoteButton.setOnClickListener(v -> onAddNoteClick(v));
        imageButton.setOnClickListener(v -> onImageClick(v));
        // The click handler is wired, but the button is hidden.
        imageButton.setVisibility(View.GONE);
        rgroup.setOnCheckedChangeListener((rgroup1, checkedId) -> onRepeatChanged(rgroup1, checkedId));
        timeEditText.setOnFocusChangeListener((view, hasFocus) -> showTimePicker(view, hasFocus));
    }

    /**
     * Replaces the stored intent so later getIntent calls see the newest one; onCreate does not
     * run again, so the form keeps its current content.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Reapplies the colors on every resume, so color preference changes show when the user
     * returns. A missing view or bad color text is printed, and the labels after it are left
     * uncolored.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        try {
            backgroundLayout.setBackgroundColor(getBackgroundColor(preferences));
            int textColor = getTextColor(preferences);
            ((TextView) findViewById(R.id.lblNote)).setTextColor(textColor);
            ((TextView) findViewById(R.id.lblDate)).setTextColor(textColor);
            ((TextView) findViewById(R.id.lblday)).setTextColor(textColor);
            TextView lblreminderText = (TextView) findViewById(R.id.lblremind);
            lblreminderText.setTextColor(textColor);
            // The reminder label is hidden, like the reminder switch.
            lblreminderText.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.lblcounting)).setTextColor(textColor);
            finishCheckBox.setTextColor(textColor);
            ((TextView) findViewById(R.id.txtAddToList)).setTextColor(textColor);
            ((TextView) findViewById(R.id.lbltime)).setTextColor(textColor);
            ((TextView) findViewById(R.id.lbllocation)).setTextColor(textColor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Public with a View parameter, so it can serve as a layout onClick handler. It uses the
     * stored coordinates when both are set; otherwise it uses MainActivity.currentLocation and
     * writes that into the fields. With neither, a Location at 0,0 is sent to MapsActivity under
     * "location".
     */
    public void openMap(View view) {
        Location location = new Location("l");

        if (!latitude.equals("") && !longitude.equals("")) {

            try {
                location.setLatitude(Double.valueOf(latitude));
                location.setLongitude(Double.valueOf(longitude));
            } catch (Exception ex) {
                // Text that is not a number leaves that coordinate at 0.
                ex.printStackTrace();
            }
        } else {
            Location currentLocation = MainActivity.currentLocation;
            if (currentLocation != null) {
                latitude = String.valueOf(currentLocation.getLatitude());
                longitude = String.valueOf(currentLocation.getLongitude());
                locationEditText.setText(latitude + "," + longitude);
                location = currentLocation;
            }
        }
        Intent intent = new Intent(AddNoteActivity.this, MapsActivity.class);
        intent.putExtra("location", location);
        startActivity(intent);
    }

}
