package de.zaltevel.fuplanner;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import de.zaltevel.fuplanner.fragments.moddetails.ModDetailFragment;
import de.zaltevel.fuplanner.stubs.StubHost;
import de.zaltevel.fuplanner.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The background sync and its notifications, with its change detection. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** Runs a sync as the system's sync manager would, and returns the notifications it posted. */
    private static List<Notification> sync(Context context) throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        StubHost.requestSync(TestSupport.accounts(context)[0]);
        TestSupport.idleUntilQuiet();
        return shadowOf(manager).getAllNotifications();
    }

    private static List<String> texts(List<Notification> notifications) {
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications)
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        texts.sort(null);
        return texts;
    }

    /** Taps the notification with the text, and returns the data of the module page it opened. */
    private static String tap(ActivityController<MainActivity> controller, List<Notification> notifications, String text) {
        for (Notification n : notifications)
            if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        TestSupport.idleUntilQuiet();
        ModDetailFragment page = (ModDetailFragment) TestSupport.page(controller.get());
        return page.getData();
    }

    @Test
    public void backgroundSyncPostsANotificationPerChangeThatOpensItsModuleTab() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.launchSignedIn();
        Context context = controller.get();
        assertEquals(0, sync(context).size());

        StubServer.addAnnouncement("alp1", "alp1-new", "Klausurtermin");
        StubServer.addAnnouncement("alp1", "alp1-new2", "Tutorien");
        StubServer.addAnnouncement("mafi1", "mafi1-new", "Sprechstunde");
        List<Notification> posted;
        try {
            // a new process: the sync restores the stored login and compares with the stored modules
            StubHost.setUp();
            posted = sync(context);
        } finally {
            StubServer.removeAnnouncement("alp1", "alp1-new");
            StubServer.removeAnnouncement("alp1", "alp1-new2");
            StubServer.removeAnnouncement("mafi1", "mafi1-new");
        }

        assertEquals(Arrays.asList("New announcement in Algorithmen und Programmierung I: Klausurtermin",
                "New announcement in Algorithmen und Programmierung I: Tutorien",
                "New announcement in Mathematik für Informatiker I: Sprechstunde"), texts(posted));
        // the announcements tab (page 1) of each module
        assertEquals("alp1.1", tap(controller, posted, "Klausurtermin"));
        assertEquals("mafi1.1", tap(controller, posted, "Sprechstunde"));
    }

    @Test
    public void syncReportsARemovedAnnouncement() throws Exception {
        Context context = TestSupport.launchSignedIn().get();
        StubServer.addAnnouncement("alp1", "alp1-new", "Klausurtermin");
        try {
            sync(context);
        } finally {
            StubServer.removeAnnouncement("alp1", "alp1-new");
        }
        assertEquals(Arrays.asList("Announcement removed in Algorithmen und Programmierung I: Klausurtermin"), texts(sync(context)));
    }

    /** A sync that finds no login (the sign-in server is down) still lets the next sync run. */
    @Test
    public void syncWithoutLoginLetsTheNextSyncRun() throws Exception {
        Context context = TestSupport.launchSignedIn().get();
        sync(context);
        AccountManager manager = AccountManager.get(context);
        for (String type : new String[]{"KVV", "Blackboard"})
            manager.invalidateAuthToken(StubHost.ACCOUNT_TYPE, manager.peekAuthToken(TestSupport.accounts(context)[0], type));
        // a new process, which must sign in anew from the stored password
        StubHost.setUp();
        StubServer.failHost("identity.fu-berlin.de");
        try {
            sync(context);
        } finally {
            StubServer.failHost(null);
        }
        StubServer.addAnnouncement("alp1", "alp1-new", "Klausurtermin");
        try {
            assertEquals(Arrays.asList("New announcement in Algorithmen und Programmierung I: Klausurtermin"), texts(sync(context)));
        } finally {
            StubServer.removeAnnouncement("alp1", "alp1-new");
        }
    }

    /** A sync that finds no course of the user still lets the next sync run. */
    @Test
    public void syncFindingNoCoursesLetsTheNextSyncRun() throws Exception {
        MainActivity activity = TestSupport.launchSignedIn().get();
        List<String> courses = TestSupport.entries(activity, 101, 200);
        // both servers list no course of the user
        StubServer.alter("/", body -> body.contains("membership_collection") ? "{\"membership_collection\":[]}"
                : body.contains("dataSourceId") ? "{\"results\":[]}" : body);
        try {
            sync(activity);
        } finally {
            StubServer.alter(null, null);
        }
        assertEquals(Arrays.asList(), TestSupport.entries(activity, 101, 200));
        sync(activity);
        assertEquals(courses, TestSupport.entries(activity, 101, 200));
    }
}
