/*
 * Checks LoginActivity under Robolectric: a sign-in that opens MainActivity with the profile the
 * server returns, the pin prompt when no pin is stored, server errors with and without a body,
 * input checks made before any request, and a stored token that skips the form until a logout
 * intent clears it.
 */
package telnenix.tal.levhm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;
import telnenix.tal.levhm.activities.LoginActivity;
import telnenix.tal.levhm.activities.MainActivity;
import telnenix.tal.levhm.utils.UserProfile;
import telnenix.tal.levhm.utils.Utils;

public class SignInTest extends AppTest {

    @Test
    public void signInOpensTheMainScreenWithTheServersProfile() {
        MainActivity main = signIn("clinician", "heart123");
        // The id comes from the server's profile answer, which UserProfile holds after sign-in.
        assertEquals("u-100", UserProfile.getId());
        assertTrue(Utils.isLogin(main));
        waitFor("profile on screen", () -> texts(main.getWindow().getDecorView()).contains("Name: clinician (clinic)"));
        assertTrue(texts(main.getWindow().getDecorView()).contains("Tokens: 10"));
    }

    @Test
    public void noStoredPinAsksForOne() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // A fresh LoginActivity with no stored pin asks for one in a dialog.
        assertTrue(dialogText().contains("Please enter pin code"));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginActivity login = submitLogin("clinician", "wrong", "1234");
        waitFor("error", () -> dialogText().contains("The user name or password is incorrect."));
        // After a failed sign-in no activity is started, so the user stays on the form.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aServerErrorWithoutABodyIsShownByItsStatus() {
        StubServers.downHost = "auth-gateway.example";
        LoginActivity login = submitLogin("clinician", "heart123", "1234");
        waitFor("error", () -> dialogText().contains("code: 503"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void shortPinAndEmptyFieldsAreRefusedBeforeAnyRequest() {
        submitLogin("clinician", "heart123", "12");
        assertEquals("pin code is must be 4 digits minimum.", ShadowToast.getTextOfLatestToast());
        // With both the user name and the pin empty, the toast is about the empty fields, so that
        // check runs before the pin-length check.
        submitLogin("", "heart123", "");
        assertEquals("username or password can't be empty.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedTokenSkipsTheFormAndLogoutClearsIt() {
        MainActivity main = signIn("clinician", "heart123");
        // A second LoginActivity finds the token stored by the sign-in above and starts
        // MainActivity without showing the form.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("token check", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The "logout" extra makes LoginActivity drop the stored token, so getToken returns null
        // afterwards.
        Robolectric.buildActivity(LoginActivity.class,
                new android.content.Intent(main, LoginActivity.class).putExtra("logout", true)).setup();
        assertEquals(null, Utils.getToken(main));
    }
}
