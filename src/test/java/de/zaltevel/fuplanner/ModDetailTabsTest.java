/*
 * Robolectric tests of the six tabs of a module's detail page, opened through
 * TestSupport.openModule for a KVV site and a Blackboard course. Each tab's texts are compared
 * either exactly or with assertShows, which ignores texts that change with the date. The tests
 * also expand and collapse cards and folders, open an event's dialog, swipe-refresh every tab,
 * strip a field from an announcement reply, and recreate the activity to check that the page comes
 * back at its tab.
 */
package de.zaltevel.fuplanner;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import de.zaltevel.fuplanner.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static de.zaltevel.fuplanner.TestSupport.openModule;
import static de.zaltevel.fuplanner.TestSupport.settle;
import static de.zaltevel.fuplanner.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs of a module's detail page, opened from the module list. */
@RunWith(RobolectricTestRunner.class)
public class ModDetailTabsTest {

    /** The tab's texts hold the expected ones in their order (dates, which move with today, aside). */
    private static void assertShows(List<String> texts, String... expected) {
        // Works on a copy, so the caller's list is left unchanged.
        List<String> shown = new ArrayList<>(texts);
        // retainAll keeps the texts in their shown order and keeps every copy of each. For
        // example, texts [date, "Willkommen", "x"] with expected ["Willkommen"] give
        // ["Willkommen"], while a text shown twice stays twice and fails the comparison.
        shown.retainAll(Arrays.asList(expected));
        assertEquals(Arrays.asList(expected), shown);
    }

    @Test
    public void kvvModuleTabsShowItsPartsAndRefreshBySwipe() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        // Index 1 is the first module after the semester caption row.
        ViewPager pager = openModule(activity, 1);
        assertEquals("Algorithmen und Programmierung I", activity.getTitle().toString());
        List<String> titles = TestSupport.titles(pager);
        assertEquals(Arrays.asList("Overview", "Announcements", "Assignments", "Gradebook", "Resources", "Events"), titles);

        assertEquals(Arrays.asList("Description", "Einführung in die funktionale Programmierung mit Haskell.", "Lecturers", "P. Lehmann\nT. Berg"),
                TestSupport.texts(tab(activity, 0)));

        View announcements = tab(activity, 1);
        assertShows(TestSupport.texts(announcements), "Willkommen", "Die Vorlesung beginnt am Dienstag.",
                "Übungsblatt 1 ist online", "Abgabe bis nächsten Montag.", "blatt1.pdf");
        // Child 1 of the announcement list is the second card.
        View card = ((ViewGroup) announcements.findViewById(R.id.list)).getChildAt(1);
        int collapsed = card.getHeight();
        card.performClick();
        // settle lets the card's change of height finish before the height is measured.
        settle(activity);
        assertTrue("the card opened", card.getHeight() > collapsed);
        card.performClick();
        settle(activity);
        // A second click brings the card back to its collapsed height exactly.
        assertEquals(collapsed, card.getHeight());

        assertShows(TestSupport.texts(tab(activity, 2)), "Übungsblatt 2", "Rekursion und Listen.",
                "Übungsblatt 1", "Aufgaben 1 bis 4.", "blatt1.pdf");
        // After the score line, each graded item gives four texts: its name, the points, "/" and
        // the maximum.
        assertEquals(Arrays.asList("Current score: 82.5 %", "Blatt 1", "7.5", "/", "10.0", "Blatt 0", "9.0", "/", "10.0"),
                TestSupport.texts(tab(activity, 3)));

        View resources = tab(activity, 4);
        RecyclerView tree = resources.findViewById(R.id.list);
        assertEquals(Arrays.asList("Folien", "Literatur.txt"), TestSupport.texts(tree));
        tree.getChildAt(0).performClick();
        settle(activity);
        // Expanding a folder inserts its files directly after it and before the next top-level
        // entry.
        assertEquals(Arrays.asList("Folien", "vl01.pdf", "vl02.pdf", "Literatur.txt"), TestSupport.texts(tree));
        tree.getChildAt(0).performClick();
        settle(activity);
        assertEquals(Arrays.asList("Folien", "Literatur.txt"), TestSupport.texts(tree));

        View events = tab(activity, 5);
        assertShows(TestSupport.texts(events), "Lectures", "Tue, 10:15 AM - 11:45 AM (Vorlesung ALP I)", "Tutorials",
                "Thu, 2:15 PM - 3:45 PM (Tutorium ALP I)", "Exams", "Klausur ALP I", "Hörsaal 1a, Takustr. 9",
                "Deadlines", "Übungsblatt 1", "Übungsblatt 2");
        ((RecyclerView) events.findViewById(R.id.list)).getChildAt(1).performClick();
        // The click on the second row of the events list is the one that shows this dialog.
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String message = shadowOf(info).getMessage().toString();
        // contains is used, so the message may hold further lines around the checked part.
        assertTrue(message, message.contains("Course: Algorithmen und Programmierung I\nLocation: Hörsaal 1a, Takustr. 9\nTue, 10:15 AM - 11:45 AM"));

        // Each tab in turn must send at least one request to the stub server on a swipe and then
        // stop its spinner.
        for (int page = 0; page < titles.size(); page++) {
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab(activity, page);
            int requests = StubServer.requestCount();
            TestSupport.swipeRefresh(swipe);
            assertTrue(titles.get(page) + " asked the server", StubServer.requestCount() > requests);
            assertFalse(titles.get(page) + " stopped its spinner", swipe.isRefreshing());
        }
        // The Gradebook still shows the same grades after all the refreshes.
        assertShows(TestSupport.texts(tab(activity, 3)), "Current score: 82.5 %", "Blatt 1", "Blatt 0");
    }

    @Test
    public void blackboardCourseTabsShowItsParts() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        openModule(activity, 2);
        assertEquals("Datenbanksysteme", activity.getTitle().toString());

        // The Blackboard course fills the Overview tab in the same layout as a KVV site.
        assertEquals(Arrays.asList("Description", "Relationale Datenbanken, SQL und Transaktionen.", "Lecturers", "P. Lehmann"),
                TestSupport.texts(tab(activity, 0)));
        assertShows(TestSupport.texts(tab(activity, 1)), "Tutorien beginnen", "Die Tutorien beginnen in der zweiten Woche.");
        // An empty Assignments tab shows a single placeholder text.
        assertEquals(Arrays.asList("Nothing here yet"), TestSupport.texts(tab(activity, 2)));
        // Quiz 2 has no grade yet
        assertEquals(Arrays.asList("Current score: 85.0 %", "Quiz 1", "17.0", "/", "20.0"), TestSupport.texts(tab(activity, 3)));

        RecyclerView tree = tab(activity, 4).findViewById(R.id.list);
        assertShows(TestSupport.texts(tree), "Vorlesungsfolien", "Organisatorisches", "Klausur am Ende des Semesters.");
        tree.getChildAt(0).performClick();
        settle(activity);
        // Expanding the first folder shows its week entries, each with its title and file, before
        // the next top-level entry.
        assertShows(TestSupport.texts(tree), "Vorlesungsfolien", "Woche 1", "Einführung", "dbs-w1.pdf",
                "Woche 2", "Relationale Algebra", "dbs-w2.pdf", "Organisatorisches");

        // the lecture times come from the course catalogue
        assertShows(TestSupport.texts(tab(activity, 5)), "Lectures", "Mon, 12:15 PM - 1:45 PM");
    }

    @Test
    public void tabStopsRefreshingWhenAnAnnouncementLacksAField() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        openModule(activity, 1);
        // The Announcements tab is fetched before the reply is altered, so only the refresh gets
        // the altered body.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab(activity, 1);
        // the site's first announcement comes without its author
        StubServer.alter("/direct/announcement/site/alp1.json", body -> body.replaceFirst("\"createdByDisplayName\":\"[^\"]*\",", ""));
        // The alter(null, null) call in finally runs even when the assertion fails.
        try {
            TestSupport.swipeRefresh(swipe);
            // The spinner has to stop even when the reply is missing the author field.
            assertFalse(swipe.isRefreshing());
        } finally {
            StubServer.alter(null, null);
        }
    }

    @Test
    public void recreatedDetailPageComesBackAtItsTab() {
        ActivityController<MainActivity> controller = TestSupport.launchSignedIn();
        openModule(controller.get(), 1);
        // Switching to tab 3 sets the pager's current item, which the recreated page must restore.
        tab(controller.get(), 3);

        // the page keeps "module.tab" as its state, e.g. after a rotation
        controller.recreate();
        TestSupport.idleUntilQuiet();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.vpPager);
        assertEquals("Algorithmen und Programmierung I", activity.getTitle().toString());
        // After the recreate, the new pager is on item 3 again and the title is still the
        // module's.
        assertEquals(3, pager.getCurrentItem());
        assertShows(TestSupport.texts(tab(activity, 3)), "Current score: 82.5 %");
    }
}
