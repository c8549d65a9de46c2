/*
 * Robolectric tests that drive MainActivity through TestSupport helpers and read the drawer's
 * entries in three id ranges: 1 to 100 for the main entries, 101 to 200 for modules and 201 to 300
 * for canteens. The first test launches without an account, opens a canteen, then signs in and
 * opens a module, checking the menus, the unread badge and the checked entry after each step. The
 * second test starts signed in and checks that opening a module from the module list moves the
 * checked entry to it.
 */
package de.zaltevel.fuplanner;

import de.zaltevel.fuplanner.fragments.canteen.DaySwitcherFragment;
import de.zaltevel.fuplanner.fragments.moddetails.ModDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static de.zaltevel.fuplanner.TestSupport.badge;
import static de.zaltevel.fuplanner.TestSupport.checked;
import static de.zaltevel.fuplanner.TestSupport.entries;
import static de.zaltevel.fuplanner.TestSupport.entry;
import static de.zaltevel.fuplanner.TestSupport.page;
import static de.zaltevel.fuplanner.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The drawer's menus, its module and canteen entries, the news badge and the checked entry. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * assertEquals compares lists element by element, so this order is the order the drawer must
     * show.
     */
    private static final List<String> LOGGED_IN = Arrays.asList("Courses", "Schedule", "Canteens", "News", "Settings", "Share", "Sign out");
    private static final List<String> CANTEENS = Arrays.asList("Mensa FU II", "Mensa FU Lankwitz", "Mensa FU I");
    /** anna's modules of the latest semester (both servers; her older one stays out). */
    private static final List<String> MODULES = Arrays.asList("Algorithmen und Programmierung I", "Datenbanksysteme",
            "Mathematik für Informatiker I", "Statistik für Data Science");

    @Test
    public void menusFollowTheLoginAndTheirEntriesOpenModulesAndCanteens() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        // Without an account the launch lands on the canteens page, so Canteens is the only
        // checked entry.
        assertEquals(Arrays.asList("Canteens"), checked(activity));
        assertEquals(TestSupport.LOGGED_OUT, entries(activity, 1, 100));
        assertEquals(CANTEENS, entries(activity, 201, 300));
        // The modules range is empty until someone signs in.
        assertEquals(Arrays.asList(), entries(activity, 101, 200));
        // Kept so the test can check after sign-in that signing in leaves the unread count
        // unchanged.
        String unread = badge(activity);
        assertNotNull(unread);

        tap(activity, entry(activity, "Mensa FU Lankwitz"));
        assertTrue(page(activity) instanceof DaySwitcherFragment);
        // Only the part before the first dot of the page's data is compared, so whatever follows
        // that dot may vary without failing the test.
        assertEquals("29", ((DaySwitcherFragment) page(activity)).getData().split("\\.")[0]);
        assertEquals(Arrays.asList("Mensa FU Lankwitz"), checked(activity));

        // the sign-in screen the launch opened covers the app until it is done
        controller.pause();
        // The sign-in runs while the activity is paused, and the resume plus idleUntilQuiet lets
        // the login finish before the menus are read.
        TestSupport.signIn(activity, TestSupport.USER, TestSupport.PASSWORD);
        controller.resume();
        TestSupport.idleUntilQuiet();
        assertEquals(LOGGED_IN, entries(activity, 1, 100));
        assertEquals(MODULES, entries(activity, 101, 200));
        assertEquals(CANTEENS, entries(activity, 201, 300));
        // The badge holds the value it had before sign-in.
        assertEquals(unread, badge(activity));

        tap(activity, entry(activity, "Datenbanksysteme"));
        assertTrue(page(activity) instanceof ModDetailFragment);
        // Opening a module sets the activity title to the module's title.
        assertEquals("Datenbanksysteme", activity.getTitle().toString());
        assertEquals(Arrays.asList("Datenbanksysteme"), checked(activity));
    }

    @Test
    public void checkedEntryFollowsThePageOpenedFromTheModuleList() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        // A signed-in launch starts on the module list, so Courses is checked.
        assertEquals(Arrays.asList("Courses"), checked(activity));

        // row 0 is the semester caption, then the latest semester's modules by title
        TestSupport.openModule(activity, 4);
        // Index 4 is the fourth module after the caption row, the last entry of MODULES, and that
        // is the entry the drawer then checks.
        assertTrue(page(activity) instanceof ModDetailFragment);
        assertEquals(Arrays.asList("Statistik für Data Science"), checked(activity));
    }
}
