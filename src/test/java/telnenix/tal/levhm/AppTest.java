package telnenix.tal.levhm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.AppHost;
import stubs.StubServers;
import stubs.TickrBelt;
import telnenix.tal.levhm.activities.LoginActivity;
import telnenix.tal.levhm.activities.MainActivity;

/**
 * Starts the app as its host does, with the stand-ins of stubs/, and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startHost() throws Exception {
        AppHost.prepare();
    }

    @After
    public void stopHost() {
        // the app's requests still running end in this test, not in the next one
        waitForRequests();
        StubServers.stop();
    }

    /** Runs the main looper until the app's requests still running have ended. */
    public static void waitForRequests() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the app's requests", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Runs the main looper until the condition holds, 40 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the sign-in form and taps Login; returns the login screen. */
    public static LoginActivity submitLogin(String user, String password, String pin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userNameEditText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) login.findViewById(R.id.pinEditText)).setText(pin);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** The main screen signIn opened last. */
    public static ActivityController<MainActivity> mainScreen;

    /** Signs in and opens the main screen it starts. */
    public static MainActivity signIn(String user, String password) {
        LoginActivity login = submitLogin(user, password, "1234");
        waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainScreen.get();
        waitFor("the service", () -> main.wahooApi != null);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission requests, answered by AppHost
        }
        return main;
    }

    /** The text of every view shown under root, one per line. */
    public static String texts(View root) {
        StringBuilder all = new StringBuilder();
        if (root.isShown() && root instanceof TextView) {
            all.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Taps Start with no belt connected, and picks the belt from the list the scan fills. */
    public static void connect(MainActivity main, TickrBelt belt) {
        main.findViewById(R.id.start_btn).performClick();
        waitFor("the belt in the list", () -> dialogText().contains(belt.name));
        ListView list = ((AlertDialog) latestDialog()).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the belt's session list", () -> main.isWahooConnect() && main.mSessionList != null);
    }

    /** Taps Start with the belt connected and starts a session for the patient. */
    public static void startSession(MainActivity main, String name, String id) {
        main.findViewById(R.id.start_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextUserDetailName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextUserDetailID)).setText(id);
        ((CheckBox) dialog.findViewById(R.id.chb_privacy_policy)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    public static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether a progress dialog has been shown and none is on screen any more. */
    public static boolean progressEnded() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog)
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    public static String dialogText() {
        Dialog dialog = latestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }
}
