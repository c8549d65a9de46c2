/*
 * Robolectric tests of what MainActivity shows at launch and after resume, depending on the
 * account stored with the AccountManager. launchWithAccount sets up StubHost, stores an account
 * holding only a password, then builds and resumes the activity, so the restore has something to
 * work with. The tests check the page, whether the app bar is visible, the login button, the
 * stored tokens and any sign-in screen started. They also cover a rejected stored password, an
 * account removed while paused, and a newer module list stored while the activity was in the
 * background.
 */
package de.zaltevel.fuplanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;

import de.zaltevel.fuplanner.fragments.CanteensFragment;
import de.zaltevel.fuplanner.fragments.ModulesFragment;
import de.zaltevel.fuplanner.fragments.StartupFragment;
import de.zaltevel.fuplanner.services.fulogin.FUAuthenticatorActivity;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.stubs.StubHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static de.zaltevel.fuplanner.TestSupport.entries;
import static de.zaltevel.fuplanner.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch with and without an account, and the login check on resume. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Launches MainActivity with an account that an earlier run stored (password only, no tokens yet). */
    private static ActivityController<MainActivity> launchWithAccount(String password) {
        // StubHost is set up and the account added before the activity is built, so the activity
        // finds the account the first time it runs.
        StubHost.setUp();
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account(), password, null);
        // setup() takes the activity through create, start and resume, so the restore begins
        // before this method returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Account account() {
        return new Account(TestSupport.USER, StubHost.ACCOUNT_TYPE);
    }

    private static boolean loggedIn(MainActivity activity) {
        // The login button is hidden once signed in, so its GONE state serves as the signed-in
        // signal.
        return activity.findViewById(R.id.btn_login_page).getVisibility() == View.GONE;
    }

    @Test
    public void withoutAccountShowsTheCanteensAndOpensTheSignInScreen() {
        MainActivity activity = TestSupport.launch().get();
        assertTrue(page(activity) instanceof CanteensFragment);
        // getNextStartedActivity hands back the intent the launch started, which must target the
        // sign-in activity.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(FUAuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void withAccountShowsTheStartupPageWhileTheLoginIsRestoredThenTheModules() {
        MainActivity activity = launchWithAccount(TestSupport.PASSWORD).get();
        assertTrue(page(activity) instanceof StartupFragment);
        // The startup page is shown with the app bar hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_include).getVisibility());

        // Lets the background login restore finish, after which the module list replaces the
        // startup page.
        TestSupport.idleUntilQuiet();
        assertTrue(page(activity) instanceof ModulesFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_include).getVisibility());
        assertTrue(loggedIn(activity));
        AccountManager accounts = AccountManager.get(activity);
        // A restore that succeeds leaves a token for both the "KVV" and the "Blackboard" token
        // types.
        assertNotNull(accounts.peekAuthToken(account(), "KVV"));
        assertNotNull(accounts.peekAuthToken(account(), "Blackboard"));
        // A successful restore opens no sign-in screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Login.RESTORE_STATUS_INVALID_PASSWORD: the servers no longer take the stored password. */
    @Test
    public void rejectedStoredLoginShowsTheCanteens() {
        // The stored password differs from TestSupport.PASSWORD, and the test expects the launch
        // to end logged out on the canteens page.
        MainActivity activity = launchWithAccount("old-pw").get();
        TestSupport.idleUntilQuiet();
        assertTrue(page(activity) instanceof CanteensFragment);
        assertFalse(loggedIn(activity));
        assertEquals(TestSupport.LOGGED_OUT, entries(activity, 1, 100));
    }

    /** Login.RESTORE_STATUS_INVALID_PASSWORD on resume: the account was removed in the system settings meanwhile. */
    @Test
    public void accountRemovedWhilePausedLogsOutOnResume() {
        ActivityController<MainActivity> controller = TestSupport.launchSignedIn();
        MainActivity activity = controller.get();
        // The account is removed between pause and resume, so only the check made on resume can
        // notice it.
        controller.pause();
        AccountManager.get(activity).removeAccountExplicitly(account());
        controller.resume();
        TestSupport.idleUntilQuiet();
        assertTrue(page(activity) instanceof CanteensFragment);
        assertFalse(loggedIn(activity));
        assertEquals(TestSupport.LOGGED_OUT, entries(activity, 1, 100));
    }

    @Test
    public void backFromTheBackgroundKeepsThePageAndReloadsAnOutdatedModuleList() throws Exception {
        ActivityController<MainActivity> controller = launchWithAccount(TestSupport.PASSWORD);
        MainActivity activity = controller.get();
        TestSupport.idleUntilQuiet();
        // Switches to the canteens page first, so the later check shows that the page survives the
        // trip to the background.
        TestSupport.tap(activity, TestSupport.menu(activity).findItem(R.id.nav_canteens));
        // A one-element array, because the lambda below cannot assign to a local variable.
        Modules[] held = new Modules[1];
        // The list arrives through a callback, and the idleUntilQuiet after stop lets it run
        // before held[0] is read.
        activity.getKVV(kvv -> kvv.modules().list().recv(modules -> held[0] = modules, error -> {}));
        // Pause and then stop, the order in which an activity goes to the background.
        controller.pause().stop();
        TestSupport.idleUntilQuiet();

        // meanwhile another process stored a newer list, holding only the first module
        Modules newer = new Modules(TestSupport.USER);
        // The newer list holds only the first module of the list received above.
        newer.addModule(held[0].getByIndex(0));
        newer.save(activity);
        // Restart and then resume bring the activity back from the background.
        controller.restart().resume();
        TestSupport.idleUntilQuiet();

        assertTrue(page(activity) instanceof CanteensFragment);
        // The modules range shows just the one title, so the newer stored list was loaded while
        // the canteens page stayed open.
        assertEquals(Arrays.asList(held[0].getByIndex(0).title), entries(activity, 101, 200));
    }
}
