/*
 * Drives the signed-in MainActivity through its screens under Robolectric and checks what each one
 * shows. The watchSession helper feeds the shared WatchDataOrganizer a state line, timestamped
 * heart-rate lines and an end marker, then waits for the score screen; two tests build on that
 * recorded session. The other tests cover the start screen without tokens, the results list with
 * its detail dialog and PDF viewer intent, the settings screen and the belt buttons, back
 * navigation, the interpreting screen and the billing callbacks. Each test begins with signIn,
 * whose returned MainActivity every later step acts on.
 */
package telnenix.tal.levhm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.TickrBelt;
import telnenix.tal.levhm.activities.MainActivity;
import telnenix.tal.levhm.fragments.InterpretingFragment;
import telnenix.tal.levhm.fragments.ReviewResultsFragment;
import telnenix.tal.levhm.fragments.SettingsFragment;
import telnenix.tal.levhm.fragments.TestFragment;
import telnenix.tal.levhm.fragments.YourScoreFragment;
import telnenix.tal.levhm.utils.Utils;
import telnenix.tal.levhm.utils.WatchDataOrganizer;

public class ScreensTest extends AppTest {

    /** A watch's state, its heart-rate lines a second apart, and its end-of-file marker. */
    static void watchSession(MainActivity main, int... rates) {
        // getInstance returns one shared organizer, so every parseArriveData call in a test,
        // including the stray line sent before watchSession, feeds the same object.
        WatchDataOrganizer watch = WatchDataOrganizer.getInstance();
        watch.parseArriveData("STATE_10".getBytes());
        // Backdates the first sample so the last one falls about now; with 3 rates the start is
        // 3000 ms ago and the lines sit at start, start+1000 and start+2000.
        long start = System.currentTimeMillis() - rates.length * 1000L;
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < rates.length; i++) {
            // Each line is epoch millis with a ".000" fraction, a comma, the rate with ".0" and a
            // trailing comma; a rate of 72 at start 1000 gives "1000.000,72.0," and a newline.
            lines.append(start + i * 1000L).append(".000,").append(rates[i]).append(".0,\n");
        }
        // All heart-rate lines go in one chunk, and the end marker follows in a call of its own.
        watch.parseArriveData(lines.toString().getBytes());
        watch.parseArriveData("=-=-=EOF=-=-=".getBytes());
        // Returns only once YourScoreFragment is on screen, so callers can read the score view
        // straight away.
        waitFor("the score screen", () -> screen(main) instanceof YourScoreFragment);
    }

    @Test
    public void watchDataIsCleanedAndScored() {
        MainActivity main = signIn("clinician", "heart123");
        // a line with no '.' in its timestamp is skipped
        WatchDataOrganizer.getInstance().parseArriveData("1718000000000,72,100\n".getBytes());
        watchSession(main, BeltTest.RATES);
        assertTrue(main.isWatchConnect());
        // Compared as text against BeltTest.SCORE, so a change in how the score is rounded or
        // formatted fails here.
        assertEquals(BeltTest.SCORE, ((TextView) main.findViewById(R.id.scoreValue)).getText().toString());
        main.findViewById(R.id.restart_btn).performClick();
        waitFor("the start screen", () -> main.findViewById(R.id.start_btn) != null);
    }

    @Test
    public void withoutTokensTheStartScreenOffersTheDistributor() {
        MainActivity main = signIn("nurse", "nurse123");
        // The profile text is polled, since it shows up only after a wait, before the token label
        // is read.
        waitFor("the profile", () -> texts(main.getWindow().getDecorView()).contains("Name: nurse (user)"));
        TextView tokens = main.findViewById(R.id.tokens);
        assertEquals("No Tokens", tokens.getText().toString());
        // Tapping the token label opens a dialog naming the distributor; pressing start with no
        // tokens then gives a refusal dialog instead of a test.
        tokens.performClick();
        assertTrue(dialogText().contains("Your distributor: Cardio Supplies"));
        main.findViewById(R.id.start_btn).performClick();
        assertTrue(dialogText().contains("You don't have enough tokens"));
    }

    @Test
    public void resultsAreListedDetailedAndPrinted() throws Exception {
        MainActivity main = signIn("clinician", "heart123");
        watchSession(main, BeltTest.RATES);
        main.findViewById(R.id.restart_btn).performClick();
        waitFor("the start screen", () -> main.findViewById(R.id.retrievePic) != null);
        main.findViewById(R.id.retrievePic).performClick();
        // Waits for the results screen and for exactly one entry, the session recorded above.
        waitFor("the list", () -> screen(main) instanceof ReviewResultsFragment
                && ((ListView) main.findViewById(R.id.reviewTestResultsListView)).getCount() == 1);
        ListView list = main.findViewById(R.id.reviewTestResultsListView);
        // Robolectric does not lay out ListView children by itself; without populateItems
        // getChildAt(0) would be null.
        shadowOf(list).populateItems();
        assertTrue(texts(list.getChildAt(0)).contains(BeltTest.SCORE));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(dialogText().contains("clinician"));
        // Closed before the PDF step so the detail dialog is no longer showing over the list.
        latestDialog().dismiss();

        list.getChildAt(0).findViewById(R.id.pdf).performClick();
        // Polls until an activity start is queued; getNextStartedActivity then takes it off the
        // queue.
        waitFor("the viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The URI's last path segment is taken as the file name inside the report folder, so it
        // has to match the name written on disk.
        File pdf = new File("/sdcard/LevHM/LevHMReport", view.getData().getLastPathSegment());
        assertTrue(pdf.getPath(), pdf.length() > 0);
        byte[] head = new byte[5];
        try (java.io.FileInputStream in = new java.io.FileInputStream(pdf)) {
            in.read(head);
        }
        // The first five bytes of any PDF file are "%PDF-".
        assertEquals("%PDF-", new String(head));
        // Clears Glide's global instance so that state built during this test does not carry into
        // the next one.
        Glide.tearDown();
    }

    @Test
    public void settingsSaveTheTestTimeAndTheButtonsActOnTheBelt() {
        MainActivity main = signIn("clinician", "heart123");
        TickrBelt belt = TickrBelt.switchOn("TICKR X 7");
        // The belt is connected before settings opens, which is why the device status reads
        // "online".
        connect(main, belt);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        waitFor("settings", () -> screen(main) instanceof SettingsFragment);
        assertEquals("online", ((TextView) main.findViewById(R.id.deviceStatus)).getText().toString());
        ((EditText) main.findViewById(R.id.testTimeMinEditText)).setText("1");
        ((EditText) main.findViewById(R.id.testTimeSecEditText)).setText("30");
        ((EditText) main.findViewById(R.id.boundaryValueOfResultEditText)).setText("3.5");
        main.findViewById(R.id.saveBtn).performClick();
        // 1 minute and 30 seconds are stored as 1 × 60 + 30 = 90 seconds.
        assertEquals(90, Utils.getTestTimeInSeconds(main));
        assertEquals(3.5f, Utils.getBoundaryValue(main), 0);

        main.findViewById(R.id.resetWahoo).performClick();
        waitFor("the reset", () -> "Erase all sessions".equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.set_keep_time).performClick();
        waitFor("keep active", () -> "Set keep active for 1 minute".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backOnAnotherScreenShowsTheStartScreenAndBackThereLeaves() {
        MainActivity main = signIn("clinician", "heart123");
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        waitFor("settings", () -> screen(main) instanceof SettingsFragment);
        // The first back press returns to TestFragment and keeps the activity alive; only a back
        // press on that screen finishes it.
        main.onBackPressed();
        waitFor("the start screen", () -> screen(main) instanceof TestFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void interpretingIsReachedFromTheMenu() {
        MainActivity main = signIn("clinician", "heart123");
        shadowOf(main).clickMenuItem(R.id.menu_interpreting);
        waitFor("interpreting", () -> screen(main) instanceof InterpretingFragment);
        assertTrue(texts(main.getWindow().getDecorView()).contains("Interpreting your score"));
    }

    @Test
    public void billingAnswersUnpaidAndAPaidPurchaseAddsTokens() {
        MainActivity main = signIn("clinician", "heart123");
        // The purchase reports itself unpaid through its error dialog.
        main.purchase("com.levhm.plan25tokens");
        assertTrue(dialogText().contains("The purchase was not completed"));
        // the one way to a paid purchase, from the tests
        main.onProductPurchased("com.levhm.plan25tokens", new TransactionDetails("purchase-1", "payload"));
        waitFor("the top-up", () -> "Tokens added".equals(ShadowToast.getTextOfLatestToast()));
        main.displayStartTestScreen();
        // The count rises from the 10 tokens the clinician signs in with to 35, so this purchase
        // adds 25; displayStartTestScreen redraws the screen that shows the count.
        waitFor("the new count", () -> texts(main.getWindow().getDecorView()).contains("Tokens: 35"));
    }
}
