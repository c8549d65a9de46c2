/*
 * Robolectric tests of MainActivity's share entry and back key. back presses back, runs the main
 * looper and returns the shown page's tag as a number, so results can be compared with the
 * FRAGMENT_ constants. The tests follow back from a canteen's later day to its first day, to the
 * canteen list, to the exit toast and finally to finishing, and, when signed in, from a module tab
 * back to the module list.
 */
package de.zaltevel.fuplanner;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the app, and the back key. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** Presses back, and returns the page shown then. */
    private static int back(MainActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Page tags are numbers in text form, so parseInt fails if the shown page has a tag that
        // is not a number.
        return Integer.parseInt(TestSupport.page(activity).getTag());
    }

    @Test
    public void navShareSendsTheAppsUrlAsText() {
        MainActivity activity = TestSupport.launch().get();
        // Empties the queue of started activities, so the next one read is the share intent.
        while (shadowOf(activity).getNextStartedActivity() != null)
            continue; // the sign-in screen of the launch without an account

        TestSupport.select(activity, R.id.nav_share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text must end with a space and the app's store page address.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(" https://play.google.com/store/apps/details?id=de.zaltevel.fuplanner"));
    }

    @Test
    public void backLeadsFromADayToTheFirstDayToTheListAndExitsOnASecondPress() {
        MainActivity activity = TestSupport.launch().get();
        ViewPager pager = TestSupport.openCanteen(activity, "Mensa FU II");
        pager.setCurrentItem(2);

        // The first press stays on the details page and turns the pager back to day 0.
        assertEquals(MainActivity.FRAGMENT_CANTEENS_DETAILS, back(activity));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(MainActivity.FRAGMENT_CANTEENS, back(activity));

        // Back on the canteen list shows a toast and keeps the activity open, and only a second
        // press finishes it.
        assertEquals(MainActivity.FRAGMENT_CANTEENS, back(activity));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhenSignedInLeadsFromAModuleTabToTheModulesAndFromOtherPagesToo() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        TestSupport.tap(activity, TestSupport.entry(activity, "Algorithmen und Programmierung I"));
        ViewPager pager = activity.findViewById(R.id.vpPager);
        pager.setCurrentItem(3);

        assertEquals(MainActivity.FRAGMENT_MODULES_DETAILS, back(activity));
        assertEquals(0, pager.getCurrentItem());
        // Back from the module details leads to the module list.
        assertEquals(MainActivity.FRAGMENT_MODULES, back(activity));

        TestSupport.select(activity, R.id.nav_canteens);
        // When signed in, back from another page such as the canteens leads to the module list and
        // does not exit.
        assertEquals(MainActivity.FRAGMENT_MODULES, back(activity));
        assertFalse(activity.isFinishing());
    }
}
