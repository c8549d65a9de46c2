/*
 * Robolectric tests of the schedule's week view, reached from the drawer once signed in. Because
 * the view places event boxes only while drawing, draw lays out the window and renders the view
 * into a bitmap before every check. The tests read the drawn events and their rectangles through
 * reflection, send touch events for single and double taps, and check the first day in the title,
 * the event dialog, the go-to-today and refresh toolbar actions, and a calendar reply missing a
 * location.
 */
package de.zaltevel.fuplanner;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import de.zaltevel.fuplanner.stubs.StubServer;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.ui.weekview.WeekView;
import de.zaltevel.fuplanner.tools.ui.weekview.WeekViewEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule, a week view of the latest semester's events, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /** Lays the window out and draws the week view, which places the event boxes while drawing. */
    private static void draw(MainActivity activity, WeekView week) {
        TestSupport.layout(activity);
        // The bitmap matches the view's size, so the view must have been laid out first or its
        // size would be zero.
        week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void tap(View view, float x, float y, long time) {
        // A down and an up 50 ms apart at the same point, with no meta state, form one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps once, or twice in quick succession, and waits out the double tap time. */
    private static void tap(MainActivity activity, WeekView week, float x, float y, boolean twice) {
        long time = SystemClock.uptimeMillis();
        tap(week, x, y, time);
        if (twice)
            tap(week, x, y, time + 150);
        // Running 500 ms of main looper time lets the double-tap timeout pass, so a single tap is
        // reported before the view is redrawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.idleUntilQuiet();
        draw(activity, week);
    }

    private static void assertFirstDay(MainActivity activity, Calendar day) {
        String title = activity.getTitle().toString();
        // The title starts with the first shown day as formatted by UtilsDate, followed by " - ".
        assertTrue(title, title.startsWith(UtilsDate.getModifiedDate(day.getTimeInMillis()) + " - "));
    }

    /** The events drawn as boxes, by name and start, and where they lie. */
    private static List<String> boxes(WeekView week, List<RectF> places) {
        // Reads the private fields mRectEvents and mRects. The test relies on places.get(0) being
        // the box of the first event listed.
        List<WeekViewEvent> events = ReflectionHelpers.getField(week, "mRectEvents");
        places.addAll(ReflectionHelpers.<List<RectF>>getField(week, "mRects"));
        List<String> names = new ArrayList<>();
        for (WeekViewEvent event : events)
            names.add(event.getName() + " " + new SimpleDateFormat("EEE", Locale.US).format(event.getStartTime().getTime()));
        return names;
    }

    @Test
    public void weekViewShowsTheEventsMovesByWeeksAndOpensAnEvent() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        // The drawer's item handler is called directly, and the looper is then run so the schedule
        // page is shown.
        activity.onNavigationItemSelected(TestSupport.menu(activity).findItem(R.id.nav_schedule));
        shadowOf(Looper.getMainLooper()).idle();
        WeekView week = activity.findViewById(R.id.weekView);
        // drawn at once, as a screen is, before the events have come; they are drawn when they come
        draw(activity, week);
        TestSupport.idleUntilQuiet();
        draw(activity, week);
        Calendar today = Calendar.getInstance();
        assertFirstDay(activity, today);

        // a double tap on the right half shows the next week from its Monday
        tap(activity, week, week.getWidth() * 0.75f, week.getHeight() / 2f, true);
        // The do-while always moves at least one day, so from a Monday it reaches the Monday seven
        // days later, and from a Wednesday it reaches the Monday five days later.
        Calendar monday = (Calendar) today.clone();
        do {
            monday.add(Calendar.DATE, 1);
        } while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        assertFirstDay(activity, monday);
        List<RectF> places = new ArrayList<>();
        assertEquals(Arrays.asList("Datenbanksysteme Mon", "Vorlesung ALP I Tue", "Vorlesung MafI I Wed", "Tutorium ALP I Thu",
                "Statistik für Data Science Fri"), boxes(week, places));

        // A single tap on the centre of the first box, the Monday lecture, opens its dialog.
        tap(activity, week, places.get(0).centerX(), places.get(0).centerY(), false);
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Datenbanksysteme", shadowOf(info).getTitle().toString());
        assertEquals("Course: Datenbanksysteme\nLocation: Hörsaal B, Habelschwerdter Allee 45\n12:15 PM - 1:45 PM",
                shadowOf(info).getMessage().toString());
        // The dialog is closed so that it does not cover the week view for the next taps.
        info.dismiss();

        // a double tap on the left half goes back a week
        tap(activity, week, week.getWidth() * 0.25f, week.getHeight() / 2f, true);
        // The double tap on the left half moves back exactly seven days from the Monday shown.
        monday.add(Calendar.DATE, -7);
        assertFirstDay(activity, monday);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Going to today only changes the view, so the view is drawn again before the title is
        // checked.
        toolbar.getMenu().performIdentifierAction(R.id.go_to_today, 0);
        draw(activity, week);
        assertFirstDay(activity, today);
        List<String> shown = boxes(week, new ArrayList<>());

        // A refresh must send requests to the servers and then redraw the same boxes.
        int requests = StubServer.requestCount();
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        TestSupport.idleUntilQuiet();
        assertTrue("the refresh asked the servers", StubServer.requestCount() > requests);
        draw(activity, week);
        assertEquals(shown, boxes(week, new ArrayList<>()));
    }

    @Test
    public void eventsOfTheOtherModulesShowWhenOneCalendarEntryLacksItsLocation() {
        MainActivity activity = TestSupport.launchSignedIn().get();
        // Removes the first location field from the mafi1 calendar reply, before the schedule is
        // opened.
        StubServer.alter("/direct/calendar/site/mafi1.json", body -> body.replaceFirst(",\"location\":\"[^\"]*\"", ""));
        try {
            TestSupport.select(activity, R.id.nav_schedule);
            WeekView week = activity.findViewById(R.id.weekView);
            // The week view is drawn once before the double tap and again inside tap, which reads
            // the boxes of the following week.
            draw(activity, week);
            tap(activity, week, week.getWidth() * 0.75f, week.getHeight() / 2f, true);
            // Only the mafi1 lecture on Wednesday is missing, and the events of the other modules
            // still show.
            assertEquals(Arrays.asList("Datenbanksysteme Mon", "Vorlesung ALP I Tue", "Tutorium ALP I Thu",
                    "Statistik für Data Science Fri"), boxes(week, new ArrayList<>()));
        } finally {
            StubServer.alter(null, null);
        }
    }
}
