/*
 * Robolectric tests that launch MainActivity through TestSupport, open the canteen list or one
 * canteen's menu, and compare the rows and tabs on screen with what StubServer answers. Some tests
 * change StubServer for a while, by failing a host or rewriting a response body, and undo that in
 * a finally block so later steps and tests get normal answers. The price tests write the price
 * group preference before opening a canteen, because the menu reads it when it is built.
 */
package de.zaltevel.fuplanner;

import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import de.zaltevel.fuplanner.stubs.StubServer;
import de.zaltevel.fuplanner.tools.UtilsDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static de.zaltevel.fuplanner.TestSupport.joinedRows;
import static de.zaltevel.fuplanner.TestSupport.meals;
import static de.zaltevel.fuplanner.TestSupport.openCanteen;
import static de.zaltevel.fuplanner.TestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The canteen list and a canteen's menu, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CanteensTest {

    @Test
    public void navCanteensListsTheAvailableCanteensAndRefreshesBySwipe() {
        MainActivity activity = TestSupport.launch().get();
        select(activity, R.id.nav_canteens);

        // the stand-in also lists canteens 27 and 40, which are not among Canteens.availableCanteens
        assertEquals(Arrays.asList("Mensa FU II | Otto-von-Simson-Str. 26, 14195 Berlin | Berlin",
                "Mensa FU Lankwitz | Malteserstr. 74-100, 12249 Berlin | Berlin",
                "Mensa FU I | Van't-Hoff-Str. 6, 14195 Berlin | Berlin"), joinedRows(activity.findViewById(R.id.list)));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The count is taken just before the swipe so the assertion measures only the requests the
        // refresh itself causes.
        int requests = StubServer.requestCount();
        TestSupport.swipeRefresh(swipe);
        // Exactly one more request: a refresh fetches the canteen list once.
        assertEquals(requests + 1, StubServer.requestCount());
        assertFalse(swipe.isRefreshing());
        // Still three rows, not six, so the refreshed rows replace the old ones instead of being
        // added to them.
        assertEquals(3, joinedRows(activity.findViewById(R.id.list)).size());
    }

    @Test
    public void failedCanteenServerShowsTheBannerUntilARefreshSucceeds() {
        MainActivity activity = TestSupport.launch().get();
        select(activity, R.id.nav_canteens);
        View banner = activity.findViewById(R.id.no_connection_msg);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);

        // Requests to this host fail until failHost(null) resets it; the finally block makes sure
        // the reset happens even if the swipe throws.
        StubServer.failHost("openmensa.org");
        try {
            TestSupport.swipeRefresh(swipe);
        } finally {
            StubServer.failHost(null);
        }
        // A failed refresh shows the banner and stops the spinner, and the three rows from the
        // first load stay.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(swipe.isRefreshing());
        assertEquals(3, joinedRows(activity.findViewById(R.id.list)).size());

        // The host works again, so this refresh succeeds and the banner is hidden.
        TestSupport.swipeRefresh(swipe);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void canteenShowsATabPerOpenDayWithMealsByCategoryPricesAndMarks() {
        MainActivity activity = TestSupport.launch().get();
        ViewPager pager = openCanteen(activity, "Mensa FU II");
        assertEquals("Mensa FU II", activity.getTitle().toString());

        // the stand-in's canteens are open on weekdays, from today on for a week
        List<String> titles = new ArrayList<>();
        // Walks seven dates, from today to six days ahead, and keeps Monday to Friday (getValue 1
        // to 5), each formatted from its local midnight in epoch millis; if today is Saturday, the
        // tabs are the five days Monday to Friday.
        for (LocalDate date = LocalDate.now(); date.isBefore(LocalDate.now().plusDays(7)); date = date.plusDays(1))
            if (date.getDayOfWeek().getValue() <= 5)
                titles.add(UtilsDate.getModifiedDate(date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        assertEquals(titles, TestSupport.titles(pager));

        pager.setCurrentItem(1);
        // Lets the newly selected page load its meals before the rows are read.
        TestSupport.idleUntilQuiet();
        List<String> meals = meals(activity);
        // headings in the app's order of categories, two meals each (the price group is "student");
        // the stand-in serves the meals of a category in another order every other day
        List<String> shown = meals.subList(3, meals.size());
        assertEquals(Arrays.asList("Side dishes", "Desserts", "Salads"), Arrays.asList(shown.get(0), shown.get(3), shown.get(6)));
        assertEquals(new HashSet<>(Arrays.asList(
                "Petersilienkartoffeln | 0.65 € |  - vegan\n - Bio | vegan | organic",
                "Buttergemüse | 0.75 € |  - vegetarisch | vegetarian")), new HashSet<>(shown.subList(1, 3)));
        assertEquals(new HashSet<>(Arrays.asList(
                "Schokopudding | 0.85 € |  - vegetarisch\n - Milch | vegetarian",
                "Obstsalat | 1.10 € |  - vegan\n - Bio | vegan | organic")), new HashSet<>(shown.subList(4, 6)));
        assertEquals(new HashSet<>(Arrays.asList(
                "Großer Salatteller | 1.95 € |  - vegan | vegan",
                "Thunfischsalat | 2.30 € |  - MSC\n - Fisch | MSC")), new HashSet<>(shown.subList(7, shown.size())));
    }

    @Test
    public void canteenNoLongerListedKeepsItsDaysWhenRefreshed() {
        MainActivity activity = TestSupport.launch().get();
        ViewPager pager = openCanteen(activity, "Mensa FU I");
        int days = pager.getAdapter().getCount();
        // The swipe container inside the current page's first child fragment, not the one on the
        // canteen list.
        SwipeRefreshLayout swipe = TestSupport.page(activity).getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.swipe_container);

        // the canteen list leaves out Mensa FU I (id 31) from now on
        StubServer.alter("/api/v2/canteens", body -> {
            try {
                JSONArray all = new JSONArray(body), kept = new JSONArray();
                // Elements without a city are kept whatever their id, so only canteen 31 is
                // removed; a body that is not a JSON array is returned unchanged.
                for (int i = 0; i < all.length(); i++)
                    if (!all.getJSONObject(i).has("city") || all.getJSONObject(i).getInt("id") != 31)
                        kept.put(all.get(i));
                return kept.toString();
            } catch (JSONException e) {
                return body;
            }
        });
        try {
            TestSupport.swipeRefresh(swipe);
        } finally {
            // Passing nulls removes the rewrite again.
            StubServer.alter(null, null);
        }
        assertFalse(swipe.isRefreshing());
        // The open canteen keeps the same number of day tabs although it is now missing from the
        // list.
        assertEquals(days, pager.getAdapter().getCount());
    }

    @Test
    public void missingPricesFallBackAlongTheGroups() {
        MainActivity activity = TestSupport.launch().get();
        // commit() writes the value at once, so it is in place before the canteen is opened; "all"
        // shows one price per group.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_price_group", "all").commit();
        openCanteen(activity, "Mensa FU I");
        List<String> meals = meals(activity);
        // Obstsalat has only a price for others, Thunfischsalat only one for students
        assertTrue(meals.toString(), meals.contains("Obstsalat | Students 1.10 € | Employees 1.10 € | Others 1.10 € |  - vegan\n - Bio | vegan | organic"));
        // A missing price is filled from the groups after it, never from those before it: the only
        // Others price of Obstsalat covers all three groups, while the Students price of
        // Thunfischsalat leaves Employees and Others at "-/-".
        assertTrue(meals.toString(), meals.contains("Thunfischsalat | Students 2.30 € | Employees  -/-  | Others  -/-  |  - MSC\n - Fisch | MSC"));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_price_group", "employee").commit();
        openCanteen(activity, "Mensa FU I");
        // With the employee group, Thunfischsalat has no Employees price and no Others price to
        // fall back on, and the Students price is not used.
        assertTrue(meals(activity).toString(), meals(activity).contains("Thunfischsalat | No price available |  - MSC\n - Fisch | MSC"));
    }
}
