/*
 * Drives MainActivity under Robolectric through each path a user can take: the consent dialog, the
 * menu buttons, the airport list with its search, favourites, letter index and detail dialog, and
 * going back through the interstitial. The helpers build on each other in order: launch() creates
 * the activity and advances the main looper, menu() also accepts consent, and list() also presses
 * Start and waits for background work. Within one test, state carries from one activity to the
 * next through the "GDPR" preferences and the air.db file, which tests also read directly to check
 * what was stored.
 */
package doug.nasc.aircode;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Each job of the app, driven through MainActivity as Robolectric launches it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume. The 500 ms advance matters
     * because consentOnLaunch shows that the consent dialog is absent at 400 ms and present by 500
     * ms.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /** Launches the app and accepts the consent dialog, which opens the menu. */
    static MainActivity menu() {
        MainActivity activity = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        return activity;
    }

    /**
     * The list rows are read only after finishTasks, so the activity this returns already holds
     * its rows.
     */
    static MainActivity list() throws InterruptedException {
        MainActivity activity = menu();
        activity.findViewById(R.id.btStart).performClick();
        finishTasks();
        return activity;
    }

    /**
     * This is the preferences file whose "OKTERMO" key records consent. Tests read it with a
     * default opposite to the value they expect, so a key that was never written fails the check.
     */
    static SharedPreferences gdpr() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE);
    }

    /**
     * Idling the looper lets the work the button's listener posted to the main thread run before
     * the test asserts.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The check boxes and FAVs do their work 50 ms after the click. */
    static void clickAndWait(View view) {
        view.performClick();
        // idle() alone runs only messages that are due now. idleFor moves the looper clock
        // forward, so work posted with the 50 ms delay also runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void finishTasks() throws InterruptedException {
        // The serial executor runs one task at a time in the order it received them. This
        // countDown therefore runs only after every task queued before it on that executor has
        // finished, and await blocks the test thread until then.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // Work that the tasks posted back to the main thread runs only when the paused main looper
        // is idled.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the adapter's items rather than views, so the count includes rows that are off screen.
     * Each item's getText() is its label, such as "AMS - Amsterdam Schiphol".
     */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = activity.findViewById(R.id.lv);
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((AirportItem) list.getItemAtPosition(i)).getText());
        }
        return rows;
    }

    /** The row view showing label; the list lays out only the rows that fit on the screen. */
    static View row(MainActivity activity, String label) {
        ListView list = activity.findViewById(R.id.lv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(label)) {
                return row;
            }
        }
        // Failing with the label names the missing row in the report, instead of handing the
        // caller a null.
        throw new AssertionError(label + " is not on screen");
    }

    /**
     * Opens air.db read-only and returns is_favorites for the row whose kennzeichen equals code,
     * for example 1 once AMS is ticked. If no row matches, moveToFirst returns false and getInt
     * throws.
     */
    static int storedFavorite(String code) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("air.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT is_favorites FROM air WHERE kennzeichen=?", new String[]{code})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            // Closing in finally releases the handle whether the query succeeds or throws.
            db.close();
        }
    }

    @Test
    public void consentOnLaunch() {
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting 400 ms, checking, then waiting 100 ms more pins the dialog's delay to between
        // 400 and 500 ms after launch.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Airport ID", shadowOf(dialog).getTitle());
        TextView text = (TextView) shadowOf(dialog).getView();
        assertTrue(text.getText().toString().contains("Google AdMob"));
        // Exactly one link span must be in the consent text.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        assertEquals("YES, Continue.", dialog.getButton(BUTTON_POSITIVE).getText());
        click(dialog, BUTTON_NEGATIVE);
        // Declining stores false under OKTERMO and finishes the activity.
        assertFalse(gdpr().getBoolean("OKTERMO", true));
        assertTrue(declined.isFinishing());

        MainActivity accepted = menu();
        assertTrue(gdpr().getBoolean("OKTERMO", false));
        assertNotNull(accepted.findViewById(R.id.btStart));
        assertFalse(accepted.isFinishing());

        // With OKTERMO now true, a third launch must add no shown dialog and must go straight to
        // the menu.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity again = launch();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNotNull(again.findViewById(R.id.btStart));
    }

    @Test
    public void aboutShowsTheDescription() {
        menu().findViewById(R.id.btSobre).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("IATA Codes"));
        assertEquals("Fechar", dialog.getButton(BUTTON_NEGATIVE).getText());
    }

    @Test
    public void closeAndBackOnTheMenuFinish() {
        // The Close button and back on the menu must each finish the activity.
        MainActivity closed = menu();
        closed.findViewById(R.id.btFechar).performClick();
        assertTrue(closed.isFinishing());

        MainActivity backed = menu();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
    }

    @Test
    public void privacyAsksAgain() {
        MainActivity activity = menu();
        activity.findViewById(R.id.revokeButton).performClick();
        // Accepting again keeps consent true and leaves screenState at 1 without finishing. The
        // second visit instead presses the button labelled "REVOKE", which clears consent and
        // finishes.
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertTrue(gdpr().getBoolean("OKTERMO", false));
        assertEquals(1, activity.screenState);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.revokeButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("REVOKE", dialog.getButton(BUTTON_NEGATIVE).getText());
        click(dialog, BUTTON_NEGATIVE);
        assertFalse(gdpr().getBoolean("OKTERMO", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startShowsEveryAirportSortedByCode() throws InterruptedException {
        MainActivity activity = menu();
        activity.findViewById(R.id.btStart).performClick();
        // screenState is already 3 right after the click, before the background work has finished.
        assertEquals(3, activity.screenState);
        finishTasks();

        List<String> rows = rows(activity);
        assertEquals(42, rows.size());
        assertEquals("AGP - Málaga-Costa del Sol", rows.get(0));
        assertEquals("ZRH - Zürich", rows.get(41));
        List<String> sorted = new ArrayList<>(rows);
        // Sorting a copy in natural order and comparing it checks that rows are ordered by the
        // whole label. Because each label begins with its code, that is code order, from AGP at
        // index 0 to ZRH at index 41.
        sorted.sort(null);
        assertEquals(sorted, rows);
        assertTrue(activity.getDatabasePath("air.db").exists());
        assertTrue(((LinearLayout) activity.findViewById(R.id.adMob)).getChildAt(0) instanceof AdView);

        // Emptying the table and then listing from a new activity checks that an existing but
        // empty air.db yields no rows and no index letters. The 42 airports are therefore not
        // written again.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("air.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM air");
        db.close();
        MainActivity empty = list();
        assertEquals(0, rows(empty).size());
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.side_index)).getChildCount());
    }

    @Test
    public void searchFoldsCaseAndAccents() throws InterruptedException {
        MainActivity activity = list();
        ((EditText) activity.findViewById(R.id.et)).setText("zürich");
        finishTasks();
        assertEquals(List.of("ZRH - Zürich"), rows(activity));

        ((EditText) activity.findViewById(R.id.et)).setText("nowhere");
        finishTasks();
        assertEquals(0, rows(activity).size());

        ((EditText) activity.findViewById(R.id.et)).setText("");
        finishTasks();
        assertEquals(42, rows(activity).size());
    }

    @Test
    public void favouritesAreStoredAndFiltered() throws InterruptedException {
        MainActivity activity = list();
        CheckBox box = row(activity, "AMS - Amsterdam Schiphol").findViewById(R.id.rm_btn);
        // After the 50 ms delay the box is checked and is_favorites for AMS is 1.
        clickAndWait(box);
        assertTrue(box.isChecked());
        assertEquals(1, storedFavorite("AMS"));

        Button favs = activity.findViewById(R.id.btn);
        // The FAVs button toggles between showing only favourites, with red text, and showing all
        // 42 rows, with black text.
        clickAndWait(favs);
        assertEquals(List.of("AMS - Amsterdam Schiphol"), rows(activity));
        assertEquals(Color.RED, favs.getCurrentTextColor());
        clickAndWait(favs);
        assertEquals(42, rows(activity).size());
        assertEquals(Color.BLACK, favs.getCurrentTextColor());

        // A new activity shows AMS still ticked, so the checked state is read back from air.db.
        MainActivity restarted = list();
        assertTrue(((CheckBox) row(restarted, "AMS - Amsterdam Schiphol").findViewById(R.id.rm_btn)).isChecked());
        assertEquals(1, storedFavorite("AMS"));
    }

    @Test
    public void detailsShowTheRowFromTheDatabase() throws InterruptedException {
        MainActivity activity = list();
        // Clicking a row opens a dialog titled with its label. The test checks its text for the
        // fields of that airport's record, for example latitude 52.3105 and longitude 4.7683 for
        // AMS.
        row(activity, "AMS - Amsterdam Schiphol").performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("AMS - Amsterdam Schiphol", shadowOf(dialog.getWindow()).getTitle());
        String details = ((TextView) dialog.findViewById(R.id.html)).getText().toString();
        assertTrue(details, details.contains("IATA code: AMS"));
        assertTrue(details, details.contains("Airport: Amsterdam Schiphol"));
        assertTrue(details, details.contains("Land: Netherlands"));
        assertTrue(details, details.contains("latitude: 52.3105"));
        assertTrue(details, details.contains("longitude: 4.7683"));
    }

    @Test
    public void backFromTheListGoesThroughTheInterstitialOnce() throws InterruptedException {
        MainActivity activity = list();
        // Right after back, screenState is still 3. Once the tasks finish, firstInterstitial is
        // false and the menu is shown.
        activity.onBackPressed();
        assertEquals(3, activity.screenState);
        finishTasks();
        assertFalse(activity.firstInterstitial);
        assertNotNull(activity.findViewById(R.id.btStart));

        activity.findViewById(R.id.btStart).performClick();
        finishTasks();
        assertEquals(42, rows(activity).size());
        assertTrue(((LinearLayout) activity.findViewById(R.id.adMob)).getChildAt(0) instanceof AdView);
        // On the second visit, back from the list must again lead to the menu.
        activity.onBackPressed();
        finishTasks();
        assertNotNull(activity.findViewById(R.id.btStart));
    }

    @Test
    public void letterIndexJumpsToItsFirstRowOnEveryVisit() throws InterruptedException {
        MainActivity activity = list();
        // The list is left and reopened first, so the index checked here is the one built on a
        // later visit.
        activity.onBackPressed();
        finishTasks();
        activity.findViewById(R.id.btStart).performClick();
        finishTasks();

        List<String> rows = rows(activity);
        List<String> initials = new ArrayList<>();
        // The index letters must equal the distinct first characters of the rows, in row order.
        // Because rows are sorted, each letter appears once.
        for (String row : rows) {
            if (!initials.contains(row.substring(0, 1))) initials.add(row.substring(0, 1));
        }
        ViewGroup index = activity.findViewById(R.id.side_index);
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < index.getChildCount(); i++) {
            letters.add(((TextView) index.getChildAt(i)).getText().toString());
        }
        assertEquals(initials, letters);

        // Clicking "S" must scroll the list so that SIN, the first row starting with S, is the
        // first visible position.
        index.getChildAt(letters.indexOf("S")).performClick();
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lv);
        assertEquals(rows.indexOf("SIN - Singapore Changi"), list.getFirstVisiblePosition());
    }

    @Test
    public void favouriteFlippedTwiceLeavesNoFavourites() throws InterruptedException {
        MainActivity activity = list();
        CheckBox box = row(activity, "AKL - Auckland").findViewById(R.id.rm_btn);
        clickAndWait(box);
        // Ticking AKL twice leaves it unticked and stores 0. The FAVs filter then shows no rows,
        // so no airport at all is a favourite.
        clickAndWait(box);
        assertFalse(box.isChecked());
        assertEquals(0, storedFavorite("AKL"));

        clickAndWait(activity.findViewById(R.id.btn));
        assertEquals(0, rows(activity).size());
    }
}
