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
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

    static MainActivity list() throws InterruptedException {
        MainActivity activity = menu();
        activity.findViewById(R.id.btStart).performClick();
        finishTasks();
        return activity;
    }

    static SharedPreferences gdpr() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE);
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(getMainLooper()).idle();
    }

    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = activity.findViewById(R.id.lv);
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((AirportItem) list.getItemAtPosition(i)).getText());
        }
        return rows;
    }

    @Test
    public void consentOnLaunch() {
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Airport ID", shadowOf(dialog).getTitle());
        TextView text = (TextView) shadowOf(dialog).getView();
        assertTrue(text.getText().toString().contains("Google AdMob"));
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        assertEquals("YES, Continue.", dialog.getButton(BUTTON_POSITIVE).getText());
        click(dialog, BUTTON_NEGATIVE);
        assertFalse(gdpr().getBoolean("OKTERMO", true));
        assertTrue(declined.isFinishing());

        MainActivity accepted = menu();
        assertTrue(gdpr().getBoolean("OKTERMO", false));
        assertNotNull(accepted.findViewById(R.id.btStart));
        assertFalse(accepted.isFinishing());

        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity again = launch();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNotNull(again.findViewById(R.id.btStart));
    }

    @Test
    public void letterIndexJumpsToItsFirstRowOnEveryVisit() throws InterruptedException {
        MainActivity activity = list();
        activity.onBackPressed();
        finishTasks();
        activity.findViewById(R.id.btStart).performClick();
        finishTasks();

        List<String> rows = rows(activity);
        List<String> initials = new ArrayList<>();
        for (String row : rows) {
            if (!initials.contains(row.substring(0, 1))) initials.add(row.substring(0, 1));
        }
        ViewGroup index = activity.findViewById(R.id.side_index);
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < index.getChildCount(); i++) {
            letters.add(((TextView) index.getChildAt(i)).getText().toString());
        }
        assertEquals(initials, letters);

        index.getChildAt(letters.indexOf("S")).performClick();
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lv);
        assertEquals(rows.indexOf("SIN - Singapore Changi"), list.getFirstVisiblePosition());
    }
}
