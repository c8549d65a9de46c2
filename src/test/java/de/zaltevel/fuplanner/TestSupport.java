package de.zaltevel.fuplanner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zaltevel.fuplanner.services.fulogin.FUAuthenticatorActivity;
import de.zaltevel.fuplanner.stubs.StubHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user would, on the stand-ins, for the tests. */
public final class TestSupport {
    public static final String USER = "anna";
    public static final String PASSWORD = "anna-pw";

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
        ActivityController<MainActivity> controller = launch();
        signIn(controller.get(), USER, PASSWORD);
        controller.pause().resume();
        idleUntilQuiet();
        return controller;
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
}
