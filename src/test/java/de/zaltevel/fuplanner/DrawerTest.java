package de.zaltevel.fuplanner;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import de.zaltevel.fuplanner.fragments.canteen.DaySwitcherFragment;
import de.zaltevel.fuplanner.fragments.moddetails.ModDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 4: the drawer's menus, its module and canteen entries, the news badge and the checked entry. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    static final List<String> LOGGED_OUT = Arrays.asList("Canteens", "News", "Settings", "Share");
    static final List<String> LOGGED_IN = Arrays.asList("Courses", "Schedule", "Canteens", "News", "Settings", "Share", "Sign out");
    static final List<String> CANTEENS = Arrays.asList("Mensa FU II", "Mensa FU Lankwitz", "Mensa FU I");
    /** anna's modules of the latest semester (both servers; her older one stays out). */
    static final List<String> MODULES = Arrays.asList("Algorithmen und Programmierung I", "Datenbanksysteme",
            "Mathematik für Informatiker I", "Statistik für Data Science");

    static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** The titles of the entries whose order lies in [from, to). */
    static List<String> entries(MainActivity activity, int from, int to) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu(activity).size(); i++)
            if (menu(activity).getItem(i).getOrder() >= from && menu(activity).getItem(i).getOrder() < to)
                titles.add(menu(activity).getItem(i).getTitle().toString());
        return titles;
    }

    static MenuItem entry(MainActivity activity, String title) {
        for (int i = 0; i < menu(activity).size(); i++)
            if (menu(activity).getItem(i).getTitle().toString().equals(title))
                return menu(activity).getItem(i);
        throw new AssertionError("no drawer entry " + title);
    }

    /** Taps a drawer entry as the drawer does: the entry's own listener, then MainActivity's. */
    static void tap(MainActivity activity, MenuItem item) {
        ((MenuBuilder) menu(activity)).performItemAction(item, 0);
        TestSupport.idleUntilQuiet();
    }

    static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
    }

    /** The entries the drawer shows as checked. */
    static List<String> checked(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu(activity).size(); i++)
            if (menu(activity).getItem(i).isCheckable() && menu(activity).getItem(i).isChecked())
                titles.add(menu(activity).getItem(i).getTitle().toString());
        return titles;
    }

    private static String badge(MainActivity activity) {
        View view = menu(activity).findItem(R.id.nav_news).getActionView();
        return view == null ? null : ((TextView) view.findViewById(R.id.number)).getText().toString();
    }

    @Test
    public void menusFollowTheLoginAndTheirEntriesOpenModulesAndCanteens() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        assertEquals(Arrays.asList("Canteens"), checked(activity));
        assertEquals(LOGGED_OUT, entries(activity, 1, 100));
        assertEquals(CANTEENS, entries(activity, 201, 300));
        assertEquals(Arrays.asList(), entries(activity, 101, 200));
        String unread = badge(activity);
        assertNotNull(unread);

        tap(activity, entry(activity, "Mensa FU Lankwitz"));
        assertTrue(page(activity) instanceof DaySwitcherFragment);
        assertEquals("29", ((DaySwitcherFragment) page(activity)).getData().split("\\.")[0]);
        assertEquals(Arrays.asList("Mensa FU Lankwitz"), checked(activity));

        // the sign-in screen the launch opened covers the app until it is done
        controller.pause();
        TestSupport.signIn(activity, TestSupport.USER, TestSupport.PASSWORD);
        controller.resume();
        TestSupport.idleUntilQuiet();
        assertEquals(LOGGED_IN, entries(activity, 1, 100));
        assertEquals(MODULES, entries(activity, 101, 200));
        assertEquals(CANTEENS, entries(activity, 201, 300));
        assertEquals(unread, badge(activity));

        tap(activity, entry(activity, "Datenbanksysteme"));
        assertTrue(page(activity) instanceof ModDetailFragment);
        assertEquals("Datenbanksysteme", activity.getTitle().toString());
        assertEquals(Arrays.asList("Datenbanksysteme"), checked(activity));
    }

    @Test
    public void checkedEntryFollowsThePageOpenedFromTheModuleList() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        assertEquals(Arrays.asList("Courses"), checked(activity));

        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals("Statistik für Data Science"))
                list.getChildAt(i).performClick();
        }
        TestSupport.idleUntilQuiet();
        assertTrue(page(activity) instanceof ModDetailFragment);
        assertEquals(Arrays.asList("Statistik für Data Science"), checked(activity));
    }
}
