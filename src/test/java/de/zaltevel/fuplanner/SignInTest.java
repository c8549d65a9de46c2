/*
 * Exercises signing in through FUAuthenticatorActivity against the stub servers, its
 * wrong-password and network failures, signing out, and signing in again when both servers'
 * sessions have expired. A launch without an account starts the sign-in screen. TestSupport.signIn
 * takes the next started activity from MainActivity's shadow, so a test that starts a second
 * sign-in screen must first drain the one from the launch. Results are read back from
 * AccountManager (password and the "KVV" and "Blackboard" auth tokens), from the drawer menu and
 * header views, and from the page in the fragment container.
 */
package de.zaltevel.fuplanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.fragments.CanteensFragment;
import de.zaltevel.fuplanner.fragments.ModulesFragment;
import de.zaltevel.fuplanner.fragments.moddetails.ModDetailAnnounceFragment;
import de.zaltevel.fuplanner.services.fulogin.FUAuthenticatorActivity;
import de.zaltevel.fuplanner.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static de.zaltevel.fuplanner.TestSupport.accounts;
import static de.zaltevel.fuplanner.TestSupport.entries;
import static de.zaltevel.fuplanner.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in (and its failures), signing out, and signing in again when sessions end. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static String text(android.app.Activity activity, int id) {
        // The cast fails if the id is not a TextView in this activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void headerButtonSignsInStoresTheAccountAndOpensTheModules() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        // The sign-in screen is dropped so that signIn at the next step picks up the screen that
        // the header button starts.
        shadowOf(activity).getNextStartedActivity(); // the sign-in screen of the launch, left with back
        activity.findViewById(R.id.btn_login_page).performClick();
        TestSupport.idleUntilQuiet();

        // MainActivity is paused and stopped as if the sign-in screen covered it. It is restarted
        // and resumed after the sign-in, so the header and page are checked as after a return to
        // the front.
        controller.pause().stop();
        FUAuthenticatorActivity login = TestSupport.signIn(activity, TestSupport.USER, TestSupport.PASSWORD);
        // A finishing sign-in screen means the sign-in succeeded.
        assertTrue(login.isFinishing());
        controller.restart().resume();
        TestSupport.idleUntilQuiet();

        Account account = accounts(activity)[0];
        AccountManager manager = AccountManager.get(activity);
        assertEquals(TestSupport.USER, account.name);
        assertEquals(TestSupport.PASSWORD, manager.getPassword(account));
        // Each auth token holds JSON with the user's data, so a fragment of it is enough to tell
        // that the right user's data was stored.
        assertTrue(manager.peekAuthToken(account, "KVV").contains("\"fullName\":\"Anna Schmidt\""));
        assertTrue(manager.peekAuthToken(account, "Blackboard").contains("\"studentId\":\"5101234\""));
        assertEquals("Anna Schmidt", text(activity, R.id.login_name));
        assertEquals("anna@zedat.fu-berlin.de", text(activity, R.id.login_mail));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_name).getVisibility());
        // After sign-in the header shows the user's name instead of the sign-in button.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_login_page).getVisibility());
        assertTrue(page(activity) instanceof ModulesFragment);
    }

    @Test
    public void wrongPasswordMarksThePasswordField() {
        MainActivity activity = TestSupport.launch().get();
        FUAuthenticatorActivity login = TestSupport.signIn(activity, TestSupport.USER, "wrong-pw");

        // A wrong password is shown on the password field, while the general error text stays
        // empty.
        assertEquals("This password is incorrect", String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));
        assertEquals("", text(login, R.id.login_error));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        // The screen stays open with its form, so the user can try again, and no account is added.
        assertFalse(login.isFinishing());
        assertEquals(0, accounts(activity).length);
    }

    @Test
    public void otherFailureShowsTheNetworkErrorWithItsCode() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        // The old port is kept so that the finally block can point the stubs back at the running
        // server.
        String port = System.getProperty("stubs.port");
        // Port 0 binds any free loopback port. The socket closes when the try block ends, so the
        // port then has no listener and connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("stubs.port", String.valueOf(closed.getLocalPort()));
        }
        FUAuthenticatorActivity login;
        try {
            login = TestSupport.signIn(activity, TestSupport.USER, TestSupport.PASSWORD);
        } finally {
            // The port is restored even if signIn throws, so later tests reach the stubs.
            System.setProperty("stubs.port", port);
        }

        // the first step of the Blackboard login finds no server
        assertEquals("Network error: 100210", text(login, R.id.login_error));
        // A network failure is not reported as a wrong password.
        assertNull(((EditText) login.findViewById(R.id.password)).getError());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(0, accounts(activity).length);
    }

    @Test
    public void signOutRemovesTheAccountAndModuleListAndShowsTheCanteens() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        // Opening a module saves the module list to the file checked next, so sign-out has a file
        // to remove.
        TestSupport.tap(activity, TestSupport.entry(activity, "Datenbanksysteme"));
        assertTrue(activity.getFileStreamPath("ModuleListSaving").exists());

        TestSupport.tap(activity, TestSupport.menu(activity).findItem(R.id.nav_logout));

        assertEquals(0, accounts(activity).length);
        assertFalse(activity.getFileStreamPath("ModuleListSaving").exists());
        activity.getKVV(kvv -> assertNull(kvv.modules().list().getUsername()));
        assertTrue(page(activity) instanceof CanteensFragment);
        // Entries ordered 1 to 99 are the main entries and 101 to 199 the course entries. After
        // sign-out only the logged-out main entries remain.
        assertEquals(TestSupport.LOGGED_OUT, entries(activity, 1, 100));
        assertEquals(Arrays.asList(), entries(activity, 101, 200));
        assertEquals(Arrays.asList("Canteens"), TestSupport.checked(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_name).getVisibility());
    }

    /** Refresh after 403: both servers ended their sessions; a module's data still arrives. */
    @Test
    public void endedSessionsSignInAgainFromTheStoredPassword() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        Account account = accounts(activity)[0];
        // The tokens are kept so that the test can tell later whether a new sign-in replaced them.
        String kvv = AccountManager.get(activity).peekAuthToken(account, "KVV");
        String bb = AccountManager.get(activity).peekAuthToken(account, "Blackboard");
        StubServer.expireSessions();

        // Opening the module makes the app load its data with the expired sessions.
        TestSupport.tap(activity, TestSupport.entry(activity, "Algorithmen und Programmierung I"));

        RecyclerView announcements = null;
        // The announcements tab is a child fragment of the module page. The last one found wins,
        // and the test fails if there is none.
        for (Fragment tab : page(activity).getChildFragmentManager().getFragments())
            if (tab instanceof ModDetailAnnounceFragment)
                announcements = tab.requireView().findViewById(R.id.list);
        assertNotNull(announcements);
        assertEquals(2, announcements.getAdapter().getItemCount());
        // Changed tokens in both services show that the app signed in again from the stored
        // password.
        assertNotEquals(kvv, AccountManager.get(activity).peekAuthToken(account, "KVV"));
        assertNotEquals(bb, AccountManager.get(activity).peekAuthToken(account, "Blackboard"));
        // Signing in again reuses the stored account instead of adding a second one.
        assertEquals(1, accounts(activity).length);
    }
}
