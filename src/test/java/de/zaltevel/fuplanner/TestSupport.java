package de.zaltevel.fuplanner;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import de.zaltevel.fuplanner.services.fulogin.FUAuthenticatorActivity;
import de.zaltevel.fuplanner.stubs.StubHost;
import de.zaltevel.fuplanner.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user would, on the stand-ins, for the tests. */
public final class TestSupport {
    public static final String USER = "anna";
    public static final String PASSWORD = "anna-pw";

    private TestSupport() {}

    /** Idles the main looper until the stand-in servers have been quiet for half a second (at most 30 s). */
    public static void idleUntilQuiet() {
        int quiet = 0;
        int seen = -1;
        for (int i = 0; i < 600 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = StubServer.requestCount() == seen ? quiet + 1 : 0;
            seen = StubServer.requestCount();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Launches MainActivity with the stand-ins, without an account. */
    public static ActivityController<MainActivity> launch() {
        StubHost.setUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntilQuiet();
        return controller;
    }

    /** Fills in and sends the sign-in screen that the launch without an account opened. */
    public static FUAuthenticatorActivity signIn(MainActivity activity, String user, String password) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no sign-in screen was started", intent);
        FUAuthenticatorActivity login = Robolectric.buildActivity(FUAuthenticatorActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        idleUntilQuiet();
        return login;
    }

    /** Launches the app, signs in as the stand-in's user and comes back to MainActivity. */
    public static ActivityController<MainActivity> launchSignedIn() {
        ActivityController<MainActivity> controller = launch();
        signIn(controller.get(), USER, PASSWORD);
        controller.pause().resume();
        idleUntilQuiet();
        return controller;
    }
}
