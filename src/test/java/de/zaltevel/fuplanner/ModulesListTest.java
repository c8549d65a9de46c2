/*
 * Robolectric tests of the module list opened from the drawer. openModuleList selects the drawer
 * entry, lays out the window and reads the list's texts in row order. The tests check that rows
 * are grouped under semester captions, that a swipe refresh asks the servers and leaves the same
 * rows, that a site reply missing its title drops only that site, and that a Blackboard course
 * tied to a listed KVV site is left out.
 */
package de.zaltevel.fuplanner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zaltevel.fuplanner.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The module list of both servers, grouped by semester, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ModulesListTest {
    /**
     * Matches a caption such as "Winter semester" followed by two digits, a slash and two digits,
     * or "Summer semester" followed by two digits.
     */
    private static final String SEMESTER = "(Winter semester \\d\\d/\\d\\d|Summer semester \\d\\d)";

    private static List<String> openModuleList(MainActivity activity) {
        TestSupport.select(activity, R.id.nav_modules);
        // The layout lets the list bind its rows before their texts are read.
        TestSupport.layout(activity);
        return TestSupport.texts(activity.findViewById(R.id.list));
    }

    @Test
    public void drawerEntryListsBothServersBySemesterAndRefreshesBySwipe() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        List<String> rows = openModuleList(activity);

        assertEquals(activity.getString(R.string.courses), activity.getTitle().toString());
        List<String> modules = new ArrayList<>(rows);
        // There are 17 rows: the current caption at 0, four modules of three texts each at 1 to
        // 12, the last semester's caption at 13, then one module at 14 to 16. Removing 13 first
        // keeps index 0 valid, and removing 0 first would move that caption to 12.
        String lastSemester = modules.remove(13);
        String currentSemester = modules.remove(0);
        // the current semester's KVV sites and Blackboard courses by title, then last semester's site
        assertEquals(Arrays.asList(
                "Algorithmen und Programmierung I", "P. Lehmann, T. Berg", "Vorlesung",
                "Datenbanksysteme", "P. Lehmann", "Vorlesung",
                "Mathematik für Informatiker I", "T. Berg", "Vorlesung",
                "Statistik für Data Science", "T. Berg", "Seminar",
                "Softwaretechnik", "P. Lehmann", "Projekt"), modules);
        assertTrue(currentSemester, currentSemester.matches(SEMESTER));
        assertTrue(lastSemester, lastSemester.matches(SEMESTER));
        // Two different captions show that the modules are split across two semesters.
        assertNotEquals(currentSemester, lastSemester);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        int requests = StubServer.requestCount();
        TestSupport.swipeRefresh(swipe);
        assertTrue("the refresh asked the servers", StubServer.requestCount() > requests);
        assertFalse(swipe.isRefreshing());
        TestSupport.layout(activity);
        // A refresh rebuilds the same rows in the same order.
        assertEquals(rows, TestSupport.texts(activity.findViewById(R.id.list)));
    }

    @Test
    public void siteReplyLackingItsTitleLeavesOnlyThatSiteOut() {
        // Removes the title field from the mafi1 site reply before the sign-in fetches it.
        StubServer.alter("/direct/site/mafi1.json", body -> body.replaceFirst("\"entityTitle\":\"[^\"]*\",", ""));
        try {
            List<String> rows = openModuleList(TestSupport.launchSignedIn().get());
            assertTrue(rows.toString(), rows.contains("Datenbanksysteme"));
            assertFalse(rows.toString(), rows.contains("Mathematik für Informatiker I"));
        } finally {
            StubServer.alter(null, null);
        }
    }

    @Test
    public void blackboardCourseOfAListedKvvSiteIsLeftOut() {
        // carla's Blackboard course X_Vorlesung_19300102 carries a number of her KVV site alp1
        List<String> rows = openModuleList(TestSupport.launchSignedIn("carla", "carla-pw").get());

        // subList(1, …) skips the semester caption, and only the two KVV sites remain, with no row
        // for the matching Blackboard course.
        assertEquals(Arrays.asList("Algorithmen und Programmierung I", "P. Lehmann, T. Berg", "Vorlesung",
                "Datenbanksysteme", "P. Lehmann", "Vorlesung"), rows.subList(1, rows.size()));
    }
}
