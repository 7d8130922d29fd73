/*
 * Robolectric tests for the notes feature: adding and editing notes in AddNoteActivity, listing,
 * filtering and searching them in EventListActivity, exporting and importing CSV, and scheduling
 * reminder alarms at boot. Notes are seeded straight through EventDatabase with store and read
 * back with stored, so each test checks the screen against the tblevents table. Expected dates are
 * built from today's Calendar in the dd/M/yyyy form the screens use, so they move with the clock.
 * idle drains the main looper after actions whose effects are posted rather than applied at once.
 */
package com.elnorix.dara.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests rely on this handle seeing the same rows the screens read and write.
     */
    private final EventDatabase db = new EventDatabase(app);

    private static void idle() {
        // Runs every task already queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Today moved by the given number of days and formatted as the date field shows it: day padded
     * to two digits, month not padded.
     */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd/M/yyyy", Locale.US).format(c.getTime());
    }

    // A note as the form stores it, days from today, in the given list.
    private NoteEvent store(String text, int days, int list) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        NoteEvent e = new NoteEvent(c, text);
        // Every column gets a fixed non-empty value, so after an export and import cols compares
        // all eleven columns, not just the note text.
        e.setHour("9");
        e.setImage("na");
        e.setCOption("1");
        e.setIsFinish(1);
        e.setListId(list);
        e.setLat("1.5");
        e.setLng("2.5");
        e.setAlarmId(3);
        db.addEvent(e);
        return e;
    }

    private List<NoteEvent> stored() {
        // With two empty strings this returns every note, and the tests index the result in
        // insertion order.
        return db.getEvents("", "");
    }

    // The CSV columns of a note.
    private static String cols(NoteEvent e) {
        // Joined with "|" rather than commas, so a note that itself holds commas or a newline
        // stays one field in the comparison.
        return String.join("|", e.getId(), e.getNote(), new SimpleDateFormat("dd/M/yyyy", Locale.US).format(e.getDate().getTime()),
                e.getHour(), e.getImage(), "" + e.getRemind(), e.getCOption(), "" + e.getIsFinish(), "" + e.getListId(), e.getLat(), e.getLng());
    }

    private static int shown(Activity a) {
        // Row count of the list adapter, i.e. how many notes the screen currently shows.
        return ((ListView) a.findViewById(R.id.eventlist)).getAdapter().getCount();
    }

    private static EventListActivity list(Intent intent) {
        // Idling after setup lets loads posted during start-up fill the list before the test
        // counts rows.
        EventListActivity a = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        idle();
        return a;
    }

    // Opens the import chooser, checks the entry ending with name and presses OK.
    private static void importFile(Activity a, String name) {
        a.findViewById(R.id.upfile).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Entries are matched by suffix because the chooser item text ends with the file name;
            // only the first match is ticked.
            if (lv.getAdapter().getItem(i).toString().endsWith(name)) {
                shadowOf(d).clickOnItem(i);
                break;
            }
        }
        // OK is pressed even if nothing matched; idling afterwards lets the import finish and its
        // toast appear.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addNoteChecksBlanksMovesDateByDaysAndReturnsStoredNote() {
        AddNoteActivity a = Robolectric.buildActivity(AddNoteActivity.class).setup().get();
        EditText note = a.findViewById(R.id.noteEditText), date = a.findViewById(R.id.dateEditText);
        EditText days = a.findViewById(R.id.dayEditText);
        // Saving with an empty note is refused with blankerror.
        a.findViewById(R.id.addNoteButton).performClick();
        assertEquals(a.getString(R.string.blankerror), ShadowToast.getTextOfLatestToast());
        note.setText("Pack tent, map");
        // A note with a cleared date is refused with the same message.
        date.setText("");
        a.findViewById(R.id.addNoteButton).performClick();
        assertEquals(a.getString(R.string.blankerror), ShadowToast.getTextOfLatestToast());

        // Each change of the day-offset field rewrites the date relative to today; negative
        // offsets go back in time.
        days.setText("-10");
        assertEquals(day(-10), date.getText().toString());
        days.setText("3");
        assertEquals(day(3), date.getText().toString());
        days.setText("-");
        // A lone "-" is not a number, so the date keeps its last value of three days ahead.
        assertEquals(day(3), date.getText().toString());
        // the date field opens the calendar, whose months run 0 to 11: tapping 15 January 2027 gives 15/1/2027
        date.requestFocus();
        MaterialCalendarView calendar = ShadowDialog.getLatestDialog().findViewById(R.id.calendarView);
        // onDateClicked is invoked by reflection to act as a user tap on the calendar day.
        ReflectionHelpers.callInstanceMethod(calendar, "onDateClicked",
                ClassParameter.from(CalendarDay.class, CalendarDay.from(2027, 0, 15)), ClassParameter.from(boolean.class, true));
        assertEquals("15/1/2027", date.getText().toString());
        // the hour field opens the hours-only picker
        a.findViewById(R.id.timeEditText).requestFocus();
        idle();
        // The hour picker is shown as a fragment under the tag "Select hour".
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("Select hour"));
        ((Spinner) a.findViewById(R.id.spList)).setSelection(1);
        // Idling applies the spinner's posted selection callback before the save.
        idle();
        a.findViewById(R.id.addNoteButton).performClick();

        // A valid save finishes the screen with RESULT_OK and returns the note as the "result"
        // extra.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        NoteEvent result = shadowOf(a).getResultIntent().getParcelableExtra("result");
        assertEquals("Pack tent, map", result.getNote());
        NoteEvent saved = stored().get(0);
        assertEquals("Pack tent, map", saved.getNote());
        assertEquals("15/1/2027", new SimpleDateFormat("dd/M/yyyy", Locale.US).format(saved.getDate().getTime()));
        // Spinner position 1 is stored as list id 1.
        assertEquals(1, saved.getListId());
        // The form stores the c option as "0", unlike the "1" that store writes.
        assertEquals("0", saved.getCOption());
    }

    @Test
    public void listRowOpensNoteForEditingAndSaveUpdatesIt() {
        store("old text", 1, 1);
        // The image column is set by raw SQL so the last step can check that a later new note does
        // not inherit it.
        db.getWritableDatabase().execSQL("UPDATE tblevents SET image = 'pic.png'");
        EventListActivity list = list(null);
        ListView lv = list.findViewById(R.id.eventlist);
        // getView builds the row; clicking it starts the edit screen with the "editnote" action
        // and the note attached.
        lv.getAdapter().getView(0, null, lv).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals("editnote", edit.getAction());

        AddNoteActivity a = Robolectric.buildActivity(AddNoteActivity.class, edit).setup().get();
        EditText note = a.findViewById(R.id.noteEditText);
        assertEquals("old text", note.getText().toString());
        note.setText("new text");
        a.findViewById(R.id.addNoteButton).performClick();
        // Saving an edited note toasts editevent and updates the same row: list id and latitude
        // from the seeded note survive.
        assertEquals(a.getString(R.string.editevent), ShadowToast.getTextOfLatestToast());
        NoteEvent e = stored().get(0);
        assertEquals("new text", e.getNote());
        assertEquals(1, e.getListId());
        assertEquals("1.5", e.getLat());
        // add-new saves the form as a second note, with the coordinates typed into it
        ((EditText) a.findViewById(R.id.latEditText)).setText("48.85,2.35");
        // The latitude field takes "lat,lng" in one string, split at the comma into the two stored
        // columns.
        a.findViewById(R.id.addNewButton).performClick();
        NoteEvent added = stored().get(1);
        assertEquals("48.85", added.getLat());
        assertEquals("2.35", added.getLng());

        // a new note carries no image from the note edited before
        AddNoteActivity fresh = Robolectric.buildActivity(AddNoteActivity.class).setup().get();
        ((EditText) fresh.findViewById(R.id.noteEditText)).setText("fresh");
        fresh.findViewById(R.id.addNoteButton).performClick();
        // A fresh screen writes "na" as the image, the same default that store uses.
        assertEquals("na", stored().get(2).getImage());
    }

    @Test
    public void listShowsAllFiltersByListSearchesAndOpensByDate() {
        // Alpha and Beta fall on today, Gamma five days later; Alpha is in list 0, the others in
        // list 1.
        NoteEvent alpha = store("Alpha", 0, 0);
        store("Beta", 0, 1);
        store("Gamma", 5, 1);
        EventListActivity a = list(null);
        assertEquals(3, shown(a));
        ((Spinner) a.findViewById(R.id.spList)).setSelection(2); // Work, list id 1
        idle();
        // The list-1 filter leaves Beta and Gamma.
        assertEquals(2, shown(a));
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.searchview).getActionView()).setQuery("gAM", false);
        assertEquals(1, shown(a));

        // The viewlistaction with a note shows the notes on that note's date, so Alpha and Beta,
        // and hides the list spinner.
        EventListActivity byDate = list(new Intent(app, EventListActivity.class)
                .setAction("viewlistaction").putExtra("event", alpha));
        assertEquals(2, shown(byDate));
        assertEquals(View.GONE, byDate.findViewById(R.id.spList).getVisibility());
    }

    @Test
    public void exportSharesCsvAndImportAddsMissingSkipsKnownAndReportsBadRows() throws Exception {
        store("one", 0, 0);
        // A note with a comma and a newline checks that export quotes fields and import reads them
        // back whole.
        store("two, three\nfour", 2, 1);
        String original = cols(stored().get(1));
        EventListActivity a = list(null);
        a.findViewById(R.id.downfile).performClick();
        idle();
        // Export writes notes.csv into the app's external files directory and shares it through a
        // chooser whose content URI authority is the package name.
        File csv = new File(a.getExternalFilesDir(null), "notes.csv");
        assertTrue(csv.exists());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elnorix.dara.compass", uri.getAuthority());

        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // The test places the export, plus a malformed bad.csv with only two columns, in the
        // external storage root for the import chooser to list.
        Files.copy(csv.toPath(), new File(dir, "notes.csv").toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (FileWriter w = new FileWriter(new File(dir, "bad.csv"))) {
            w.write("Id,Note\n7,short row\n");
        }
        // Deleting the second note and renaming the first set up both import cases: a missing row
        // to re-add and an existing id to leave alone.
        db.getWritableDatabase().delete("tblevents", "note=?", new String[]{"two, three\nfour"});
        NoteEvent one = stored().get(0);
        NoteEvent kept = new NoteEvent(one.getDate(), "kept");
        db.updateEvent(kept, one.getId());

        importFile(a, "bad.csv");
        // The two-column row is rejected with the errorimprt toast.
        assertEquals(a.getString(R.string.errorimprt), ShadowToast.getTextOfLatestToast());
        importFile(a, "notes.csv");
        List<NoteEvent> events = stored();
        // Two notes result: "kept" shows the existing id was skipped rather than overwritten, and
        // the re-added note matches its exported columns exactly.
        assertEquals(2, events.size());
        assertEquals("kept", events.get(0).getNote());
        assertEquals(original, cols(events.get(1)));
        // The list reloads after import and shows both notes.
        assertEquals(2, shown(a));
    }

    @Test
    public void bootSchedulesWordedAlarmPerNoteAndAlarmNotifies() {
        store("in3", 3, 0);
        store("now", 0, 0);
        store("ago", -10, 0);
        store("in14", 14, 0);
        // The boot broadcast makes the app schedule one alarm per note, past ones included, each
        // carrying the note text and a worded title.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Maps each alarm's content extra (the note text) to its title extra.
        Map<String, String> titles = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            titles.put(i.getStringExtra("content"), i.getStringExtra("title"));
        }
        assertEquals(4, titles.size());
        assertEquals("3 until", titles.get("in3"));
        assertEquals("Today", titles.get("now"));
        // Day counts gain weeks in parentheses from seven days on: 10 days is 1 week and 3 days,
        // 14 is exactly 2 weeks, 3 has none; future notes say "until", past ones "since", today's
        // "Today".
        assertEquals("10 (1 weeks 3) since", titles.get("ago"));
        assertEquals("14 (2 weeks) until", titles.get("in14"));

        // Firing one alarm posts one notification whose text and title come from that alarm's
        // extras and whose tap opens MainActivity.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        String content = n.extras.getString(Notification.EXTRA_TEXT);
        assertEquals(titles.get(content), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
