/*
 * Drives the app end to end through AppTest's helpers. Each test signs in, switches on a TickrBelt
 * with stored or running sessions of RATES or FAST_RATES, connects, and follows a patient's
 * session through scoring, the result list, the date picker and error dialogs. Failures come from
 * naming a host in StubServers.downHost or from stopping the servers, and are checked through
 * dialog text and the fragment on screen. caseLeftOpen leaves a case open and destroys the main
 * screen, so that later tests sign in again and meet that case. Commands sent to the belt are read
 * back from belt.commands and compared by their first byte.
 */
package telnenix.tal.levhm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.StubServers;
import stubs.TickrBelt;
import telnenix.tal.levhm.activities.MainActivity;
import telnenix.tal.levhm.fragments.TestFragment;
import telnenix.tal.levhm.fragments.TestInProgressFragment;
import telnenix.tal.levhm.fragments.YourScoreFragment;
import telnenix.tal.levhm.utils.Utils;

public class BeltTest extends AppTest {

    /**
     * Twenty samples; a stored session of them reports a duration equal to this count.
     */
    static final int[] RATES = {62, 65, 61, 70, 66, 64, 72, 63, 60, 67, 69, 65, 62, 71, 64, 66, 63, 68, 61, 70};
    /** ln(RMSSD) of RATES' RR intervals, as the stand-in cloud scores them */
    static final String SCORE = "4.4";
    /** RATES during exercise, above the 127 of a signed byte; their mean is 145 and score 2.81 */
    static final int[] FAST_RATES = {142, 145, 141, 150, 146, 144, 152, 143, 140, 147, 149, 145, 142, 151, 144, 146, 143, 148, 141, 150};

    /**
     * Current time in whole seconds, with milliseconds truncated, minus the offset. 5000 puts a
     * session well in the past, and 1 gives a session that has just begun.
     */
    static long secondsAgo(int seconds) {
        return System.currentTimeMillis() / 1000 - seconds;
    }

    @Test
    public void connectingListsTheBeltAndReadsItsSessions() {
        MainActivity main = signIn("clinician", "heart123");
        // A belt with one finished session, so connecting has exactly one entry to list.
        TickrBelt belt = TickrBelt.switchOn("TICKR X 7").storeSession(secondsAgo(5000), RATES);
        connect(main, belt);
        assertEquals(1, main.mSessionList.getSessionEntities().size());
        assertEquals(RATES.length, main.mSessionList.getSessionEntities().get(0).getDuration());
        assertEquals("7", main.wahooApi.getDeviceAddress());
    }

    @Test
    public void aWholeTestRunsToTheScoreOfItsHeartRates() {
        MainActivity main = signIn("clinician", "heart123");
        // A two-second test length lets the test screen give way to the score well inside
        // waitFor's 40 s limit.
        Utils.setTestTimeInSeconds(main, 2);
        TickrBelt belt = TickrBelt.switchOn("TICKR X 7").startSession(secondsAgo(1), RATES);
        connect(main, belt);
        startSession(main, "Dana Levi", "ID-4711");
        waitFor("the test screen", () -> screen(main) instanceof TestInProgressFragment);
        waitFor("the score screen", () -> screen(main) instanceof YourScoreFragment);
        TextView score = main.findViewById(R.id.scoreValue);
        assertEquals(SCORE, score.getText().toString());
        assertEquals(main.getResources().getColor(R.color.green), score.getCurrentTextColor());
        // The last command sent after scoring begins with 42, the same first byte as the download
        // in the final test.
        assertEquals(42, belt.commands.get(belt.commands.size() - 1)[0]);
    }

    @Test
    public void heartRatesAbove127AreScoredAsRecorded() {
        MainActivity main = signIn("clinician", "heart123");
        Utils.setTestTimeInSeconds(main, 2);
        // A finished and a running session of the same fast rates: the finished one is listed on
        // connecting, and the running one is scored.
        TickrBelt belt = TickrBelt.switchOn("TICKR X 7").storeSession(secondsAgo(5000), FAST_RATES).startSession(secondsAgo(1), FAST_RATES);
        connect(main, belt);
        // 145 read as a signed byte would be 145 - 256 = -111, so this checks that the rates are
        // read unsigned.
        assertEquals(145, main.mSessionList.getSessionEntities().get(0).getAvgBpm());
        startSession(main, "Dana Levi", "ID-4711");
        waitFor("the score screen", () -> screen(main) instanceof YourScoreFragment);
        assertEquals("2.81", ((TextView) main.findViewById(R.id.scoreValue)).getText().toString());
        assertEquals(145, Utils.getLastBPM(main));
    }

    @Test
    public void theResultsShowThePatientsLongNameAndIdAsTyped() {
        MainActivity main = signIn("clinician", "heart123");
        Utils.setTestTimeInSeconds(main, 2);
        connect(main, TickrBelt.switchOn("TICKR X 7").startSession(secondsAgo(1), RATES));
        startSession(main, "Dana Levi-Cohen Ben David", "ID-4711");
        waitFor("the score screen", () -> screen(main) instanceof YourScoreFragment);
        // Restart goes back to the start screen, where retrievePic opens the list of saved
        // results.
        main.findViewById(R.id.restart_btn).performClick();
        waitFor("the start screen", () -> main.findViewById(R.id.retrievePic) != null);
        main.findViewById(R.id.retrievePic).performClick();
        waitFor("the list", () -> main.findViewById(R.id.reviewTestResultsListView) != null
                && ((ListView) main.findViewById(R.id.reviewTestResultsListView)).getCount() == 1);
        ListView list = main.findViewById(R.id.reviewTestResultsListView);
        // Makes the list create its child views, so getChildAt(0) returns the row to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog details = latestDialog();
        assertEquals("Dana Levi-Cohen Ben David", ((TextView) details.findViewById(R.id.PatientName)).getText().toString());
        assertEquals("ID-4711", ((TextView) details.findViewById(R.id.PatientId)).getText().toString());
    }

    @Test
    public void aBirthDateWithDashesOpensThePickerAtItsDefault() {
        MainActivity main = signIn("clinician", "heart123");
        connect(main, TickrBelt.switchOn("TICKR X 7"));
        main.findViewById(R.id.start_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        latestDialog().findViewById(R.id.more_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The extra details form is a DialogFragment found by tag, and its fields live in its own
        // view.
        View extra = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("extra details")).getView();
        ((EditText) extra.findViewById(R.id.date)).setText("12-05-1980");
        extra.findViewById(R.id.img_date_picker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("date picker");
        // The field holds 1980 with dashes, yet the picker opens at 1925.
        assertEquals(1925, ((DatePickerDialog) picker.getDialog()).getDatePicker().getYear());
    }

    @Test
    public void serverFailuresOpeningTheCaseAreShownAndNoTestStarts() {
        MainActivity main = signIn("clinician", "heart123");
        connect(main, TickrBelt.switchOn("TICKR X 7").startSession(secondsAgo(1), RATES));
        // With this host down, opening the case fails and the dialog shows code 503.
        StubServers.downHost = "opencase-server.example";
        startSession(main, "Dana Levi", "ID-4711");
        waitFor("the error", () -> dialogText().contains("code: 503"));
        // a server that refuses connections is tried three times, then named
        StubServers.stop();
        startSession(main, "Dana Levi", "ID-4711");
        waitFor("the refusal", () -> dialogText().contains("Connection refused"));
        // After both failures the start screen is still shown, so no test has begun.
        assertTrue(screen(main) instanceof TestFragment);
    }

    @Test
    public void aFailedScoringClosesTheRetrievingDialogAndSaysSo() {
        MainActivity main = signIn("clinician", "heart123");
        Utils.setTestTimeInSeconds(main, 2);
        connect(main, TickrBelt.switchOn("TICKR X 7").startSession(secondsAgo(1), RATES));
        startSession(main, "Dana Levi", "ID-4711");
        waitFor("the test screen", () -> screen(main) instanceof TestInProgressFragment);
        // The scoring host goes down only after the test has started, so it is the fetch of the
        // result that fails.
        StubServers.downHost = "heartrate-cloud.example";
        waitFor("the failure", () -> dialogText().contains("Time out, please try again."));
        // The retrieving progress dialog was shown and none is still on screen.
        assertTrue(progressEnded());
    }

    @Test
    public void noSessionOnTheBeltShowsTheCodesError() {
        MainActivity main = signIn("clinician", "heart123");
        // A belt with no session, so starting a test finds nothing running.
        connect(main, TickrBelt.switchOn("TICKR X 7"));
        startSession(main, "Dana Levi", "ID-4711");
        waitFor("the error", () -> dialogText().contains("No current active test found"));
        assertTrue(screen(main) instanceof TestFragment);
    }

    @Test
    public void stopWithYesClosesTheSessionAndReturnsToStart() {
        MainActivity main = signIn("clinician", "heart123");
        TickrBelt belt = TickrBelt.switchOn("TICKR X 7").startSession(secondsAgo(1), RATES);
        connect(main, belt);
        startSession(main, "Dana Levi", "ID-4711");
        waitFor("the test screen", () -> screen(main) instanceof TestInProgressFragment);
        main.findViewById(R.id.stop_btn).performClick();
        Dialog sure = latestDialog();
        sure.findViewById(R.id.yes_btn).performClick();
        waitFor("the start screen", () -> screen(main) instanceof TestFragment);
        // Yes sends a command starting with 32 as the last one to the belt.
        assertEquals(32, belt.commands.get(belt.commands.size() - 1)[0]);
        // -1 stored as the starting time means no test is running.
        assertEquals(-1, Utils.getStartingTestTime(main));
    }

    /** Opens a case for the belt's session, then closes the app during the test. */
    static TickrBelt caseLeftOpen(long start) {
        MainActivity first = signIn("clinician", "heart123");
        // A one-hour test length keeps the test running while the screen is destroyed.
        Utils.setTestTimeInSeconds(first, 3600);
        TickrBelt belt = TickrBelt.switchOn("TICKR X 7").startSession(start, RATES);
        connect(first, belt);
        startSession(first, "Dana Levi", "ID-4711");
        waitFor("the test screen", () -> screen(first) instanceof TestInProgressFragment);
        // mainScreen is the controller signIn stored; taking it through pause, stop and destroy
        // closes the app mid-test.
        mainScreen.pause().stop().destroy();
        return belt;
    }

    @Test
    public void theSessionInProgressOfAnOpenCaseIsContinued() {
        long start = secondsAgo(60);
        TickrBelt belt = caseLeftOpen(start);
        MainActivity main = signIn("clinician", "heart123");
        connect(main, belt);
        waitFor("the offer", () -> dialogText().contains("Continue it?"));
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the test screen", () -> screen(main) instanceof TestInProgressFragment);
        // The starting time is kept in milliseconds, so the continued test keeps start * 1000
        // instead of restarting from now.
        assertEquals(start * 1000, Utils.getStartingTestTime(main));
    }

    @Test
    public void aTooShortSessionOfAnOpenCaseIsDroppedWithItsCase() {
        long start = secondsAgo(60);
        TickrBelt belt = caseLeftOpen(start);
        // The running session becomes a finished one with RATES, and a new session with only the
        // two rates 70 and 71 starts.
        belt.storeSession(start, RATES).startSession(secondsAgo(1), 70, 71);
        MainActivity main = signIn("clinician", "heart123");
        // Read before connecting, so that the final assert shows a case really was open and then
        // cleared.
        String openCase = Utils.getOpenCaseSessionId(main);
        connect(main, belt);
        waitFor("the notice", () -> dialogText().contains("was removed"));
        waitFor("the delete", () -> Utils.getOpenCaseSessionId(main).isEmpty());
        assertFalse(openCase.isEmpty());
    }

    @Test
    public void theCaseOfATooShortSessionIsForgottenWhenItsDeleteFails() {
        long start = secondsAgo(60);
        TickrBelt belt = caseLeftOpen(start);
        belt.storeSession(start, RATES).startSession(secondsAgo(1), 70, 71);
        MainActivity main = signIn("clinician", "heart123");
        // the start screen's profile check is answered before the host that serves it goes down
        waitForRequests();
        // With this host down the delete request fails, yet the next wait expects the case to be
        // forgotten anyway.
        StubServers.downHost = "api.example";
        connect(main, belt);
        waitFor("the notice", () -> dialogText().contains("was removed"));
        waitFor("the delete", () -> Utils.getOpenCaseSessionId(main).isEmpty());
    }

    @Test
    public void failedCaseSearchesEndAndCloseTheirDialog() {
        TickrBelt belt = caseLeftOpen(secondsAgo(60));
        MainActivity main = signIn("clinician", "heart123");
        // Case searches go to this host, so each search fails.
        StubServers.downHost = "sessions-api.example";
        connect(main, belt);
        waitFor("the search's end", AppTest::progressEnded);
        // a server that refuses connections is tried three times, each under its own dialog
        StubServers.stop();
        // Dialogs shown so far are skipped, so the count below covers only the retried search.
        int shown = ShadowDialog.getShownDialogs().size();
        // Starts the case search again, this time against servers that refuse connections.
        main.displayStartTestScreen();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the search's end", AppTest::progressEnded);
        assertEquals(3, ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()).stream()
                .filter(d -> d instanceof ProgressDialog).count());
    }

    @Test
    public void aFinishedSessionOfAnOpenCaseIsOfferedForDownloadAndScored() {
        long start = secondsAgo(60);
        TickrBelt belt = caseLeftOpen(start);

        // The belt closes that session and starts another; the app is opened again.
        belt.storeSession(start, RATES).startSession(secondsAgo(1), 70, 71);
        // Set before signing in again, so the new main screen starts with a 60 s test length, the
        // age of the session.
        Utils.setTestTimeInSeconds(mainScreen.get(), 60);
        MainActivity main = signIn("clinician", "heart123");
        connect(main, belt);
        waitFor("the offer", () -> dialogText().contains("Download its results?"));
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the score screen", () -> screen(main) instanceof YourScoreFragment);
        assertEquals(SCORE, ((TextView) main.findViewById(R.id.scoreValue)).getText().toString());
        // The last command is the download: byte 0 is 42 and bytes 1 to 4 hold the session start,
        // low byte first.
        byte[] download = belt.commands.get(belt.commands.size() - 1);
        assertEquals(42, download[0]);
        // Each byte is masked with 0xff to undo sign extension, and the top byte is widened to
        // long before shifting. For example, bytes 04 03 02 01 give 0x01020304.
        assertEquals(start, (download[1] & 0xff) | (download[2] & 0xff) << 8 | (download[3] & 0xff) << 16 | (long) (download[4] & 0xff) << 24);
    }
}
