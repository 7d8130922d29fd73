/*
 * Lists note events from EventDatabase and exports and imports them as CSV. filterEvents loads
 * allEvents from the database, as all events, one list's events, or one date's events when started
 * with the "viewlistaction" intent, and copies them into shownEvents, the list the adapter
 * displays; the search box then rebuilds shownEvents as a case-insensitive match on the note text.
 * Export writes shownEvents to notes.csv in the app's external files directory and posts a share
 * of that file through FileProvider. Import reads a chosen CSV on the main handler, stores rows
 * whose id is new, and reloads all events.
 */
package com.elnorix.dara.compass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventListActivity extends AppCompatActivity {

    /**
     * The one list object handed to every EventAdapter; filterEvents and the search listener clear
     * and refill it in place, so the adapter always shows its current contents.
     */
    private List<NoteEvent> shownEvents;
    /**
     * Replaced by each database query in filterEvents; the search listener filters from it, so a
     * search covers only the last loaded set.
     */
    private List<NoteEvent> allEvents;
    private EventDatabase database;
    private  EventAdapter eventAdapter;
    private  Spinner listSpinner;
    private  ListView eventListView;
    private  Handler mainHandler;
    private  String selectedFileName = "";
    /**
     * Every row of the last import, header included; importEvents starts at row 1.
     */
    private  List<String[]> csvRows;

    private int getBackgroundColor(SharedPreferences preferences) {
        // Falls back to the black color resource when no "bg_color" is stored; the hex round trip
        // keeps an opaque value such as 0xFF000000 unchanged.
        int firstColor = preferences.getInt("bg_color", this.getResources().getColor(R.color.black));
        return Color.parseColor("#" + Integer.toHexString(firstColor));
    }

    /**
     * On a parse failure the calendar falls back to the current time, and setDate, given the same
     * text, keeps it. The remind value must be an integer or NumberFormatException is thrown.
     * Calendar.MONTH is zero-based, so March (2) is stored as "3".
     */
    private NoteEvent createEvent(String id, String note, String dateValue, String remind) {
        SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy", Locale.US);
        Date date = Calendar.getInstance().getTime();
        try {
            date = format.parse(dateValue);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        NoteEvent event = new NoteEvent(calendar, note);
        event.setId(id);
        event.setDate(dateValue);
        event.setRemind(Integer.parseInt(remind));
        event.setMonth(String.valueOf(calendar.get(Calendar.MONTH) + 1));
        event.setYear(String.valueOf(calendar.get(Calendar.YEAR)));
        return event;
    }

    /**
     * Writes the same dd/M/yyyy pattern that createEvent parses, so an exported Date column can be
     * read back on import.
     */
    private static String formatDate(Date date) {
        return new SimpleDateFormat("dd/M/yyyy", Locale.getDefault()).format(date);
    }

    private void onExportClick(final Handler handler, View v) {
        // The check is on allEvents, but exportCsv writes shownEvents, so an active search limits
        // the export to the matching rows.
        if (allEvents != null && allEvents.size() > 0) {
            exportCsv();
            // exportCsv has already written and closed the file; the share is posted to the
            // handler so it runs after the click callback returns.
            handler.post(this::shareCsvFile);
        } else {
            Toast.makeText(EventListActivity.this, getString(R.string.noeventex), Toast.LENGTH_SHORT).show();
        }
    }

    private void onImportClick(View v) {
        openFileChooser();
    }
    private void exportCsv() {
        File exportFile = new File(this.getExternalFilesDir(null), "notes.csv");
        // try-with-resources closes and flushes the writer before shareCsvFile reads the file. The
        // eleven header columns are in the order importEvents reads by index 0 to 10.
        try (CsvWriter writer = new CsvWriter(new FileWriter(exportFile))) {
            writer.writeNext(new String[]{"Id", "Note", "Date", "Hour", "Image", "Remind", "COption", "IsFinish", "ListID", "LAT", "LNG"});
            for (NoteEvent event : shownEvents) {
                writer.writeNext(new String[]{
                        event.getId(),
                        event.getNote(),
                        formatDate(event.getCalendar().getTime()),
                        event.getHour(),
                        event.getImage(),
                        String.valueOf(event.getRemind()),
                        event.getCOption(),
                        String.valueOf(event.getIsFinish()),
                        String.valueOf(event.getListId()),
                        event.getLat(),
                        event.getLng()
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // No old export is left for shareCsvFile to send; it reports the file as not found.
            exportFile.delete();
        }
    }

    private void importEvents(CsvReader reader) {
        // Any exception ends the whole import with a toast, such as a row with fewer than eleven
        // columns or non-integer Remind, IsFinish or ListID text. Rows stored before the failing
        // one stay in the database, and the list is not reloaded.
        try {
            csvRows = reader.readAll();
            // Row 0 is the header line that exportCsv writes first.
            int i = 1;
            while (i < csvRows.size()) {
                String id = stripQuotes(csvRows.get(i)[0]);
                // Rows whose id is already stored are skipped.
                if (!database.hasEvent(id)) {
                    String note = stripQuotes(csvRows.get(i)[1]);
                    String dateValue = stripQuotes(csvRows.get(i)[2]);
                    String hour = stripQuotes(csvRows.get(i)[3]);
                    String picture = stripQuotes(csvRows.get(i)[4]);
                    String remind = stripQuotes(csvRows.get(i)[5]);
                    String cOption = stripQuotes(csvRows.get(i)[6]);
                    String isFinish = stripQuotes(csvRows.get(i)[7]);
                    String listId = stripQuotes(csvRows.get(i)[8]);
                    String lat = stripQuotes(csvRows.get(i)[9]);
                    String lng = stripQuotes(csvRows.get(i)[10]);

                    NoteEvent event = createEvent(id, note, dateValue, remind);
                    event.setHour(hour);
                    event.setImage(picture);
                    event.setCOption(cOption);
                    event.setIsFinish(Integer.parseInt(isFinish));
                    event.setListId(Integer.parseInt(listId));
                    event.setLat(lat);
                    event.setLng(lng);
                    database.addEvent(event);
                }
                i++;
            }
            // An empty id takes the branch that shows every stored event, regardless of the
            // spinner.
            filterEvents("");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(EventListActivity.this, getString(R.string.errorimprt), Toast.LENGTH_LONG).show();
        }
    }

    private void onFileChosen(String path, File file) {
        selectedFileName = path;
        csvRows = new ArrayList<>();
        CsvReader reader = new CsvReader(selectedFileName);
        // The import runs on the main thread through mainHandler, after the chooser callback has
        // returned.
        mainHandler.post(() -> importEvents(reader));
    }

    private String stripQuotes(String value) {
        // Removes every double quote, including ones inside the note text, not only enclosing
        // ones.
        return value.replace("\"", "");
    }

    private void openFileChooser() {
        // Shows only files with the csv extension, starting at the external storage root; the
        // chosen path goes to onFileChosen.
        new ChooserDialog()
                .with(EventListActivity.this)
                .withFilter(false, false, "csv")
                .withStartFile(Environment.getExternalStorageDirectory().toString())
                .withResources(R.string.title_choose, R.string.title_choose, R.string.dialog_cancel)
                .withChosenListener((path, file) -> onFileChosen(path, file))
                .build()
                .show();
    }

    private void filterEvents(String listId) {
        try {
            Intent intent = getIntent();
            // Three cases. With the "viewlistaction" intent and id "-1", events of the NoteEvent
            // extra's date are loaded, matched by its "dd MMMM yyyy" text, and the spinner is
            // hidden; if the extra is not a NoteEvent nothing changes. Any other non-empty id
            // loads by list, and an empty id loads all events.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("viewlistaction") && listId.equals("-1")) {
                Parcelable parcelable = intent.getParcelableExtra("event");
                if (parcelable instanceof NoteEvent) {
                    NoteEvent event = (NoteEvent) parcelable;
                    SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
                    allEvents = database.getEventsByDate(format.format(event.getCalendar().getTime()));
                    shownEvents.clear();
                    shownEvents.addAll(allEvents);
                    listSpinner.setVisibility(View.GONE);
                }
            } else if (!listId.equals("")) {
                // A non-numeric id throws on the next line after this clear, leaving shownEvents
                // empty and allEvents as it was.
                shownEvents.clear();
                allEvents = database.getEventsByList(Integer.parseInt(listId));
                // A non-negative id keeps only events whose list id equals it; a negative one,
                // such as the "-1" from onResume without the intent, shows every event the list
                // query returned.
                if (Integer.parseInt(listId) >= 0) {
                    for (NoteEvent event : allEvents) {
                        if (event.getListId() == Integer.parseInt(listId)) {
                            shownEvents.add(event);
                        }
                    }
                } else {
                    shownEvents.addAll(allEvents);
                }
            } else {
                allEvents = database.getEvents("", "");
                shownEvents.clear();
                shownEvents.addAll(allEvents);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new adapter is built on each call, even after a caught exception, over the same
        // shownEvents list.
        eventAdapter = new EventAdapter(EventListActivity.this, R.layout.list_layout, R.id.txt_note, shownEvents);
        eventListView.setAdapter(eventAdapter);
        // The toast checks allEvents, the unfiltered query result, not what is shown.
        if (allEvents != null && allEvents.size() == 0) {
            Toast.makeText(EventListActivity.this, getString(R.string.noevent), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayShowTitleEnabled(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void shareCsvFile() {
        File shareFile = new File(this.getExternalFilesDir(null), "notes.csv");
        if (shareFile.exists()) {
            // FileProvider turns the file into a content URI under this authority, and the grant
            // flags let the app picked in the chooser open it.
            Uri uri = FileProvider.getUriForFile(this, "com.elnorix.dara.compass", shareFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share notes csv file"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(EventListActivity.this, getString(R.string.fnotfound), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before the findViewById calls below, and the lists and database
        // must exist before the spinner listener can call filterEvents.
        setContentView(R.layout.activity_event_list);

        RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.bg);
        listSpinner = (Spinner) findViewById(R.id.spList);
        database = new EventDatabase(this);
        eventListView = (ListView) findViewById(R.id.eventlist);
        // Both handlers are created on the main thread and use its looper, so posted import and
        // share work runs on the UI thread.
        mainHandler = new Handler();
        shownEvents = new ArrayList<>();
        allEvents = new ArrayList<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Handler handler = new Handler();
        backgroundLayout.setBackgroundColor(getBackgroundColor(preferences));

        ImageButton downloadButton = (ImageButton) findViewById(R.id.downfile);
        downloadButton.setOnClickListener(v -> onExportClick(handler, v));

        ImageButton uploadButton = (ImageButton) findViewById(R.id.upfile);
        uploadButton.setOnClickListener(v -> onImportClick(v));

        setupToolbar();
        List<NoteList> lists = database.getLists();
        NoteListAdapter listAdapter = new NoteListAdapter(EventListActivity.this, R.layout.sp_item, R.id.txt_listname, lists);
        listSpinner.setAdapter(listAdapter);
        listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // Each selection reloads from the database using the chosen list's id.
                EventListActivity.this.filterEvents(lists.get(i).getId());
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.searchview);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // Each keystroke rebuilds shownEvents from allEvents. An empty query matches every
                // note, since contains("") is true, so clearing the box restores the loaded set;
                // "Milk" matches a note "buy milk".
                EventListActivity.this.shownEvents.clear();
                for (NoteEvent noteEvent : EventListActivity.this.allEvents) {
                    if (noteEvent.getNote().toLowerCase().contains(newText.toLowerCase())) {
                        EventListActivity.this.shownEvents.add(noteEvent);
                    }
                }
                EventListActivity.this.eventAdapter.notifyDataSetChanged();
                return false;
            }
        });
        // Tints the search icon, close icon and text white by looking up the appcompat
        // SearchView's child ids; a missing view or a view of another type is caught and the
        // default look stays.
        try {
            ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
            ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Reloads on each resume; "-1" picks the date view when started with "viewlistaction" and
        // otherwise the negative-id branch that shows every event the list query returns.
        filterEvents("-1");
    }
}
