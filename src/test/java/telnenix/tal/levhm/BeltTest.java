package telnenix.tal.levhm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import stubs.TickrBelt;
import telnenix.tal.levhm.activities.MainActivity;
import telnenix.tal.levhm.fragments.TestFragment;
import telnenix.tal.levhm.fragments.TestInProgressFragment;
import telnenix.tal.levhm.fragments.YourScoreFragment;
import telnenix.tal.levhm.utils.Utils;

public class BeltTest extends AppTest {

    static final int[] RATES = {62, 65, 61, 70, 66, 64, 72, 63, 60, 67, 69, 65, 62, 71, 64, 66, 63, 68, 61, 70};
    /** ln(RMSSD) of RATES' RR intervals, as the stand-in cloud scores them */
    static final String SCORE = "4.4";

    static long secondsAgo(int seconds) {
        return System.currentTimeMillis() / 1000 - seconds;
    }

    @Test
    public void connectingListsTheBeltAndReadsItsSessions() {
        MainActivity main = signIn("clinician", "heart123");
        TickrBelt belt = TickrBelt.switchOn("TICKR X 7").storeSession(secondsAgo(5000), RATES);
        connect(main, belt);
        assertEquals(1, main.mSessionList.getSessionEntities().size());
        assertEquals(RATES.length, main.mSessionList.getSessionEntities().get(0).getDuration());
        assertEquals("7", main.wahooApi.getDeviceAddress());
    }

    @Test
    public void aWholeTestRunsToTheScoreOfItsHeartRates() {
        MainActivity main = signIn("clinician", "heart123");
        Utils.setTestTimeInSeconds(main, 2);
        TickrBelt belt = TickrBelt.switchOn("TICKR X 7").startSession(secondsAgo(1), RATES);
        connect(main, belt);
        startSession(main, "Dana Levi", "ID-4711");
        waitFor("the test screen", () -> screen(main) instanceof TestInProgressFragment);
        waitFor("the score screen", () -> screen(main) instanceof YourScoreFragment);
        TextView score = main.findViewById(R.id.scoreValue);
        assertEquals(SCORE, score.getText().toString());
        assertEquals(main.getResources().getColor(R.color.green), score.getCurrentTextColor());
        assertEquals(42, belt.commands.get(belt.commands.size() - 1)[0]);
    }

    @Test
    public void noSessionOnTheBeltShowsTheCodesError() {
        MainActivity main = signIn("clinician", "heart123");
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
        assertEquals(32, belt.commands.get(belt.commands.size() - 1)[0]);
        assertEquals(-1, Utils.getStartingTestTime(main));
    }

    /** Opens a case for the belt's session, then closes the app during the test. */
    static TickrBelt caseLeftOpen(long start) {
        MainActivity first = signIn("clinician", "heart123");
        Utils.setTestTimeInSeconds(first, 3600);
        TickrBelt belt = TickrBelt.switchOn("TICKR X 7").startSession(start, RATES);
        connect(first, belt);
        startSession(first, "Dana Levi", "ID-4711");
        waitFor("the test screen", () -> screen(first) instanceof TestInProgressFragment);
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
        assertEquals(start * 1000, Utils.getStartingTestTime(main));
    }

    @Test
    public void aTooShortSessionOfAnOpenCaseIsDroppedWithItsCase() {
        long start = secondsAgo(60);
        TickrBelt belt = caseLeftOpen(start);
        belt.storeSession(start, RATES).startSession(secondsAgo(1), 70, 71);
        MainActivity main = signIn("clinician", "heart123");
        String openCase = Utils.getOpenCaseSessionId(main);
        connect(main, belt);
        waitFor("the notice", () -> dialogText().contains("was removed"));
        waitFor("the delete", () -> Utils.getOpenCaseSessionId(main).isEmpty());
        assertFalse(openCase.isEmpty());
    }

    @Test
    public void aFinishedSessionOfAnOpenCaseIsOfferedForDownloadAndScored() {
        long start = secondsAgo(60);
        TickrBelt belt = caseLeftOpen(start);

        // The belt closes that session and starts another; the app is opened again.
        belt.storeSession(start, RATES).startSession(secondsAgo(1), 70, 71);
        Utils.setTestTimeInSeconds(mainScreen.get(), 60);
        MainActivity main = signIn("clinician", "heart123");
        connect(main, belt);
        waitFor("the offer", () -> dialogText().contains("Download its results?"));
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the score screen", () -> screen(main) instanceof YourScoreFragment);
        assertEquals(SCORE, ((TextView) main.findViewById(R.id.scoreValue)).getText().toString());
        byte[] download = belt.commands.get(belt.commands.size() - 1);
        assertEquals(42, download[0]);
        assertEquals(start, (download[1] & 0xff) | (download[2] & 0xff) << 8 | (download[3] & 0xff) << 16 | (long) (download[4] & 0xff) << 24);
    }
}
