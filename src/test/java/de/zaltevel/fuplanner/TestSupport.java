package de.zaltevel.fuplanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import de.zaltevel.fuplanner.fragments.canteen.MealFragment;
import de.zaltevel.fuplanner.services.fulogin.FUAuthenticatorActivity;
import de.zaltevel.fuplanner.stubs.StubHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user would, on the stand-ins, for the tests. */
public final class TestSupport {
    public static final String USER = "anna";
    public static final String PASSWORD = "anna-pw";
    /** The drawer's main entries when logged out. */
    public static final List<String> LOGGED_OUT = Arrays.asList("Canteens", "News", "Settings", "Share");

    private TestSupport() {}

    /** Idles the main looper until the stand-in servers have been quiet for half a second (at most 30 s). */
    public static void idleUntilQuiet() {
        StubHost.idleUntilQuiet();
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
        return launchSignedIn(USER, PASSWORD);
    }

    /** Launches the app, signs in as the given user and comes back to MainActivity. */
    public static ActivityController<MainActivity> launchSignedIn(String user, String password) {
        ActivityController<MainActivity> controller = launch();
        signIn(controller.get(), user, password);
        controller.pause().resume();
        idleUntilQuiet();
        return controller;
    }

    /** The app's accounts on the device. */
    public static Account[] accounts(Context context) {
        return AccountManager.get(context).getAccountsByType(StubHost.ACCOUNT_TYPE);
    }

    /** Measures and lays out the activity's window at a phone's size, as a frame would. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The texts, trimmed and not empty, of the shown TextViews under the view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().trim().length() > 0)
            texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Shows the adapter's rows in a list on a screen of its own (without row animations). */
    public static RecyclerView showList(RecyclerView.Adapter<?> adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        activity.setContentView(list);
        return list;
    }

    /** The texts of the rows of a list that showList shows, laid out anew. */
    public static List<String> rows(RecyclerView list) {
        layout((Activity) list.getContext());
        return texts(list);
    }

    /** Pulls a list down as a user would: the spinner shows and the layout's refresh listener runs. */
    public static void swipeRefresh(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idleUntilQuiet();
    }

    // ---- the drawer ----

    public static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** The titles of the entries whose order lies in [from, to). */
    public static List<String> entries(MainActivity activity, int from, int to) {
        Menu menu = menu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getOrder() >= from && menu.getItem(i).getOrder() < to)
                titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    public static MenuItem entry(MainActivity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                return menu.getItem(i);
        throw new AssertionError("no drawer entry " + title);
    }

    /** Taps a drawer entry as the drawer does: the entry's own listener, then MainActivity's. */
    public static void tap(MainActivity activity, MenuItem item) {
        ((MenuBuilder) menu(activity)).performItemAction(item, 0);
        idleUntilQuiet();
    }

    /** Selects a drawer entry as MainActivity's drawer listener does. */
    public static void select(MainActivity activity, int id) {
        activity.onNavigationItemSelected(menu(activity).findItem(id));
        idleUntilQuiet();
    }

    /** The entries the drawer shows as checked. */
    public static List<String> checked(MainActivity activity) {
        Menu menu = menu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isCheckable() && menu.getItem(i).isChecked())
                titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** The number the news entry's badge shows, or null without a badge. */
    public static String badge(MainActivity activity) {
        View view = menu(activity).findItem(R.id.nav_news).getActionView();
        return view == null ? null : ((TextView) view.findViewById(R.id.number)).getText().toString();
    }

    public static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
    }

    // ---- module detail pages ----

    /** Opens the module of the given row of the module list (row 0 is the semester caption). */
    public static ViewPager openModule(MainActivity activity, int row) {
        layout(activity);
        ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(row).performClick();
        idleUntilQuiet();
        return activity.findViewById(R.id.vpPager);
    }

    /** The titles of the pager's pages, in order. */
    public static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    /** Shows the tab and gives its page's view, laid out. */
    public static View tab(MainActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.vpPager);
        pager.setCurrentItem(page, false);
        idleUntilQuiet();
        layout(activity);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getChildAt(i) instanceof SwipeRefreshLayout)
                return pager.getChildAt(i);
        throw new AssertionError("tab " + page + " not shown");
    }

    /** Lets the row and card animations run to their end and lays the window out again. */
    public static void settle(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(activity);
    }

    // ---- canteens ----

    /** The rows a list shows, each as the texts of its visible text views joined by " | ". */
    public static List<String> joinedRows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(joined(list.getChildAt(i), new StringBuilder()).toString());
        return rows;
    }

    private static StringBuilder joined(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return sb;
        if (view instanceof TextView)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            joined(((ViewGroup) view).getChildAt(i), sb);
        return sb;
    }

    /** Opens a canteen from the canteen list, as a tap on its row does. */
    public static ViewPager openCanteen(MainActivity activity, String name) {
        select(activity, R.id.nav_canteens);
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> rows = joinedRows(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(name + " | "))
                list.getChildAt(i).performClick();
        idleUntilQuiet();
        return activity.findViewById(R.id.vpPager);
    }

    /** The meal rows of the canteen page the pager shows. */
    public static List<String> meals(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.vpPager);
        Fragment days = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(MainActivity.FRAGMENT_CANTEENS_DETAILS));
        for (Fragment page : days.getChildFragmentManager().getFragments())
            if (page instanceof MealFragment && page.requireArguments().getInt("dayPosition") == pager.getCurrentItem())
                return joinedRows(page.requireView().findViewById(R.id.list));
        throw new AssertionError("no page " + pager.getCurrentItem());
    }
}
