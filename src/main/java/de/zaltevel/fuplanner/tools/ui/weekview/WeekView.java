/*
 * Draws a five-day calendar grid and moves it by touch. The horizontal position is kept in days
 * (mDayOffset) and the vertical one in pixels below midnight (mOffsetY). Drags change these
 * directly; flings and the ends of drags run the OverScroller, and computeScroll copies its values
 * back. Each onDraw fetches three months of events through a MonthLoader, lays out overlapping
 * events per day in columns, and records every drawn box in mRects and mRectEvents, which
 * onSingleTapConfirmed then hit-tests.
 */
package de.zaltevel.fuplanner.tools.ui.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Week calendar: a header with the dates of the visible days, a column of hour labels and one column
 * per day with the events' boxes. Scrolls sideways by whole days and up and down through the hours.
 * Days are counted as local dates since 1970-01-01; mDayOffset is the day at the left edge (a
 * fraction while dragging).
 */
public class WeekView extends View {

    public interface ScrollListener {
        // oldFirstVisibleDay is null on the first call.
        void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay);
    }

    public interface DoubleTapLeftRightListener {
        void onDoubleTapLeftRightListener(boolean right);
    }

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    /**
     * onDraw draws one column more than this, for the day that is partly shown while scrolling.
     */
    private static final int VISIBLE_DAYS = 5;
    /**
     * A long, so day * DAY_MS is computed in long arithmetic and cannot overflow int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Hour at the top of the grid when the view is created; 7 * 56 dp gives 392 dp of initial
     * scroll.
     */
    private static final int FIRST_SHOWN_HOUR = 7;
    private static final int SNAP_DURATION = 250;
    private static final int DEFAULT_EVENT_COLOR = 0xFF3F6FB5;
    private static final int LINE_COLOR = 0xFFDDDDDD;
    private static final int HEADER_COLOR = 0xFFF5F5F5;
    private static final int TEXT_COLOR = 0xFF444444;
    /**
     * Translucent, so the hour lines drawn before it still show through.
     */
    private static final int TODAY_COLOR = 0x201565C0;
    private static final int TODAY_TEXT_COLOR = 0xFF1565C0;

    /**
     * A drag locks to one axis on its first move and keeps that axis until the finger lifts.
     */
    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_HORIZONTAL = 1;
    private static final int SCROLL_VERTICAL = 2;

    private final Paint mLinePaint = new Paint();
    private final Paint mFillPaint = new Paint();
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final float mHourHeight;
    private final float mPadding;
    private final float mHeaderHeight;
    private final float mLabelWidth;
    /**
     * Formatted once in the constructor, following the device's 12- or 24-hour setting.
     */
    private final String[] mHourLabels = new String[24];
    private final SimpleDateFormat mWeekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.", Locale.getDefault());
    /**
     * Scratch calendar in the default time zone, reused by the constructor and minuteOfDay so
     * drawing does not allocate one.
     */
    private final Calendar mTmp = Calendar.getInstance();

    private final GestureDetector mGestureDetector;
    private final OverScroller mScroller;
    private int mScrollDirection = SCROLL_NONE;
    /**
     * Tells computeScroll whether the running animation is a day snap (x) or a vertical fling (y).
     */
    private boolean mAnimHorizontal;
    /**
     * computeScroll measures from this day, so the offset lands exactly on it when the animation
     * ends, whatever the pixel rounding.
     */
    private double mSnapTarget;

    private double mDayOffset;
    /**
     * Pixels of the 24-hour grid scrolled above the header's lower edge, between 0 and maxOffsetY.
     */
    private float mOffsetY;
    /**
     * The first visible day last reported to the scroll listener; null until the first report.
     */
    private Integer mFirstDay = null;
    private final List<WeekViewEvent> mEventList = new ArrayList<>();
    /**
     * Parallel lists holding each drawn event and its box, in drawing order; every onDraw rebuilds
     * them.
     */
    private final List<WeekViewEvent> mRectEvents = new ArrayList<>();
    private final List<RectF> mRects = new ArrayList<>();

    private MonthLoader mMonthLoader;
    private ScrollListener mScrollListener;
    private DoubleTapLeftRightListener mDoubleTapListener;
    private EventClickListener mEventClickListener;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        // 56 dp per hour, e.g. 112 px on a screen of density 2.
        mHourHeight = 56 * mDensity;
        mPadding = 4 * mDensity;
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStrokeWidth(Math.max(1, mDensity));
        mFillPaint.setAntiAlias(true);
        // Text sizes also follow the user's font scale; the grid sizes do not.
        mTextPaint.setTextSize(12 * mDensity * context.getResources().getConfiguration().fontScale);
        mTextPaint.setColor(TEXT_COLOR);
        mEventTextPaint.setTextSize(11 * mDensity * context.getResources().getConfiguration().fontScale);

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        float labelWidth = 0;
        for (int hour = 0; hour < 24; hour++) {
            // Only the hour matters here; the fixed date just gives format a Date.
            mTmp.set(2000, Calendar.JANUARY, 1, hour, 0, 0);
            mHourLabels[hour] = timeFormat.format(mTmp.getTime());
            labelWidth = Math.max(labelWidth, mTextPaint.measureText(mHourLabels[hour]));
        }
        // As wide as the widest formatted label, plus padding on both sides.
        mLabelWidth = labelWidth + 2 * mPadding;
        // Two text lines, weekday and date, with padding above, between and below, matching the
        // baselines used in onDraw.
        mHeaderHeight = 2 * lineHeight(mTextPaint) + 3 * mPadding;

        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mDayOffset = dayNumber(Calendar.getInstance());
        mOffsetY = FIRST_SHOWN_HOUR * mHourHeight;
    }

    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        // A new loader starts with an empty cache.
        mMonthLoader = listener == null ? null : new MonthLoader(listener);
        invalidate();
    }

    public void setScrollListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    public void setDoubleTapLeftRightListener(DoubleTapLeftRightListener listener) {
        mDoubleTapListener = listener;
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    // Drops the cached months, so that they are asked for again on the next drawing.
    public void notifyDatasetChanged() {
        if (mMonthLoader != null)
            mMonthLoader.clear();
        invalidate();
    }

    public int getNumberOfVisibleDays() {
        return VISIBLE_DAYS;
    }

    public void goToToday() {
        goToDate(Calendar.getInstance());
    }

    // Shows the given date as the first visible day.
    public void goToDate(Calendar date) {
        // Stops a running snap or fling, which would otherwise move the offset away again in
        // computeScroll.
        mScroller.forceFinished(true);
        mDayOffset = dayNumber(date);
        invalidate();
        checkFirstVisibleDay();
    }

    // A new Calendar at the start of the first (possibly partly) visible day.
    public Calendar getFirstVisibleDay() {
        return dayToCalendar(firstVisibleDay());
    }

    public Calendar getLastVisibleDay() {
        // The last of the VISIBLE_DAYS whole columns, e.g. Friday when the first day is a Monday.
        return dayToCalendar(firstVisibleDay() + VISIBLE_DAYS - 1);
    }

    private int firstVisibleDay() {
        // The small bias keeps an offset such as 19999.9999999, left by floating arithmetic, from
        // being counted as day 19999 instead of 20000.
        return (int) Math.floor(mDayOffset + 1e-6);
    }

    /**
     * Takes the year, month and day in the calendar's own zone and counts days from 1970-01-01 as
     * if in UTC, so day numbers do not shift with daylight saving. For example, 1970-01-02 gives
     * 1. UTC midnight is an exact multiple of DAY_MS, so the division is exact.
     */
    private static int dayNumber(Calendar date) {
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return (int) (utc.getTimeInMillis() / DAY_MS);
    }

    /**
     * Reverse of dayNumber: reads the UTC date of the day and builds local midnight of that date,
     * e.g. day 1 gives 1970-01-02 00:00 in the default zone.
     */
    private static Calendar dayToCalendar(int day) {
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(day * DAY_MS);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local;
    }

    /**
     * Height of one text line from ascent to descent, without leading; ascent is negative, so the
     * difference is positive.
     */
    private static float lineHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    private float dayWidth() {
        // Zero or negative while the view is no wider than the label column, which onScroll guards
        // against.
        return (getWidth() - mLabelWidth) / VISIBLE_DAYS;
    }

    private float maxOffsetY() {
        // The grid's full 24-hour height minus the space below the header; 0 when all hours fit.
        return Math.max(0, 24 * mHourHeight - (getHeight() - mHeaderHeight));
    }

    /**
     * Reports only changes of the whole day, so the listener is not called for every pixel of a
     * drag.
     */
    private void checkFirstVisibleDay() {
        int first = firstVisibleDay();
        if (mFirstDay != null && mFirstDay == first)
            return;
        Calendar old = mFirstDay == null ? null : dayToCalendar(mFirstDay);
        mFirstDay = first;
        if (mScrollListener != null)
            mScrollListener.onFirstVisibleDayChanged(dayToCalendar(first), old);
    }

    private void scrolled() {
        checkFirstVisibleDay();
        postInvalidateOnAnimation();
    }

    /**
     * Animates in integer pixel space, where x = day * dayWidth. For example, snapping from offset
     * 100.4 to 100 with 200 px per day runs x from 20080 to 20000.
     */
    private void snapTo(double day) {
        float width = dayWidth();
        int startX = (int) Math.round(mDayOffset * width);
        mAnimHorizontal = true;
        mSnapTarget = day;
        mScroller.startScroll(startX, 0, (int) Math.round(day * width) - startX, 0, SNAP_DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The framework calls this while drawing after postInvalidateOnAnimation;
        // computeScrollOffset returns false once the animation is over.
        if (!mScroller.computeScrollOffset())
            return;
        if (mAnimHorizontal)
            mDayOffset = mSnapTarget + (double) (mScroller.getCurrX() - mScroller.getFinalX()) / dayWidth();
        else
            mOffsetY = mScroller.getCurrY();
        scrolled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; the up or cancel handling below runs whether it
        // consumed the event or not.
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // This runs after the detector, so onFling has already handled this lift. Its snap makes
        // isFinished false, which keeps the plain rounding below from replacing it.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A drag that ended without a fling snaps to the nearest whole day.
            if (mScrollDirection == SCROLL_HORIZONTAL && mScroller.isFinished())
                snapTo(Math.round(mDayOffset));
            mScrollDirection = SCROLL_NONE;
        }
        return handled || super.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during a snap ends it at its target day at once, so the view never rests
            // between days; a vertical fling simply stops where it is.
            if (!mScroller.isFinished() && mAnimHorizontal)
                mDayOffset = mSnapTarget;
            mScroller.forceFinished(true);
            mScrollDirection = SCROLL_NONE;
            // Returning true makes the detector go on to report scroll, fling and tap events for
            // this gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Without room for the day columns, dayWidth would be zero or negative and the
            // division below would break the offset.
            if (getWidth() <= mLabelWidth)
                return false;
            if (mScrollDirection == SCROLL_NONE)
                mScrollDirection = Math.abs(distanceX) > Math.abs(distanceY) ? SCROLL_HORIZONTAL : SCROLL_VERTICAL;
            if (mScrollDirection == SCROLL_HORIZONTAL)
                mDayOffset += distanceX / dayWidth();
            else
                mOffsetY = Math.max(0, Math.min(maxOffsetY(), mOffsetY + distanceY));
            scrolled();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mScrollDirection == SCROLL_HORIZONTAL) {
                // The next whole day in the fling's direction, plus a day per 8 day widths a second.
                int extra = Math.min(VISIBLE_DAYS, (int) (Math.abs(velocityX) / (8 * dayWidth())));
                // A leftward fling, which has negative velocity, goes forward. For example, with
                // offset 100.3, dayWidth 200 px and velocity -3500 px/s, extra is 3500 / 1600 = 2
                // and the target is ceil(100.3) + 2 = 103.
                snapTo(velocityX < 0 ? Math.ceil(mDayOffset) + extra : Math.floor(mDayOffset) - extra);
            } else if (mScrollDirection == SCROLL_VERTICAL) {
                mAnimHorizontal = false;
                // The velocity is negated because an upward finger movement scrolls to later
                // hours; the fling stays between 0 and maxOffsetY.
                mScroller.fling(0, Math.round(mOffsetY), 0, Math.round(-velocityY), 0, 0, 0, Math.round(maxOffsetY()));
                postInvalidateOnAnimation();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps on the header or the hour labels are not event taps, even where a recorded box,
            // clipped while drawing, lies beneath them.
            if (mEventClickListener == null || e.getX() < mLabelWidth || e.getY() < mHeaderHeight)
                return false;
            // The search starts at the last drawn box, which is the one on top where boxes
            // overlap.
            for (int i = mRects.size() - 1; i >= 0; i--) {
                if (mRects.get(i).contains(e.getX(), e.getY())) {
                    // The listener gets a copy, so it cannot change the recorded box.
                    mEventClickListener.onEventClick(mRectEvents.get(i), new RectF(mRects.get(i)));
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mDoubleTapListener == null)
                return false;
            // Tells the listener whether the tap was on the right half of the view.
            mDoubleTapListener.onDoubleTapLeftRightListener(e.getX() > getWidth() / 2f);
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also catches first-day changes that did not come from scrolling, including the very
        // first drawing, which reports with a null old day.
        checkFirstVisibleDay();
        int width = getWidth();
        int height = getHeight();
        float dayWidth = dayWidth();
        // Clamped here because the height, and with it maxOffsetY, may have changed since the last
        // scroll, e.g. after a rotation.
        mOffsetY = Math.min(mOffsetY, maxOffsetY());
        int firstDay = firstVisibleDay();
        int today = dayNumber(Calendar.getInstance());
        // Screen y of midnight in every column; it is negative once the early hours are scrolled
        // up under the header.
        float gridTop = mHeaderHeight - mOffsetY;
        // The events are loaded and the hit boxes cleared before drawing, so taps match what this
        // frame shows.
        loadEvents(firstDay);
        mRects.clear();
        mRectEvents.clear();

        // Day columns with their events, below the header and right of the hour labels.
        canvas.save();
        // Keeps hour lines and event boxes out of the header and the label column, which are
        // painted afterwards.
        canvas.clipRect(mLabelWidth, mHeaderHeight, width, height);
        for (int hour = 0; hour <= 24; hour++)
            canvas.drawLine(mLabelWidth, gridTop + hour * mHourHeight, width, gridTop + hour * mHourHeight, mLinePaint);
        // VISIBLE_DAYS + 1 columns, so the day partly shown at the right is drawn as well; e.g.
        // offset 100.5 draws days 100 to 105.
        for (int day = firstDay; day <= firstDay + VISIBLE_DAYS; day++) {
            // Negative for a first day that is partly scrolled off to the left.
            float left = mLabelWidth + (float) (day - mDayOffset) * dayWidth;
            if (day == today) {
                mFillPaint.setColor(TODAY_COLOR);
                canvas.drawRect(left, mHeaderHeight, left + dayWidth, height, mFillPaint);
            }
            canvas.drawLine(left, mHeaderHeight, left, height, mLinePaint);
            drawDayEvents(canvas, day, left, dayWidth, gridTop);
        }
        canvas.restore();

        // Header with weekday and date of each day.
        mFillPaint.setColor(HEADER_COLOR);
        // mFillPaint keeps this colour until the label column below is filled with it as well.
        canvas.drawRect(0, 0, width, mHeaderHeight, mFillPaint);
        canvas.drawLine(0, mHeaderHeight, width, mHeaderHeight, mLinePaint);
        canvas.save();
        canvas.clipRect(mLabelWidth, 0, width, mHeaderHeight);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float line = lineHeight(mTextPaint);
        for (int day = firstDay; day <= firstDay + VISIBLE_DAYS; day++) {
            // Centre of the column, half a day right of its left edge.
            float center = mLabelWidth + (float) (day - mDayOffset + 0.5) * dayWidth;
            Calendar date = dayToCalendar(day);
            mTextPaint.setColor(day == today ? TODAY_TEXT_COLOR : TEXT_COLOR);
            // Each baseline is placed so the line's descent ends at the bottom of its line: the
            // first after one padding, the second after another padding and line.
            canvas.drawText(mWeekdayFormat.format(date.getTime()), center, mPadding + line - mTextPaint.descent(), mTextPaint);
            canvas.drawText(mDateFormat.format(date.getTime()), center, 2 * mPadding + 2 * line - mTextPaint.descent(), mTextPaint);
        }
        mTextPaint.setColor(TEXT_COLOR);
        canvas.restore();

        // Hour labels left of the grid.
        canvas.drawRect(0, mHeaderHeight, mLabelWidth, height, mFillPaint);
        canvas.save();
        canvas.clipRect(0, mHeaderHeight, mLabelWidth, height);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Each label's baseline sits one text line below its hour line, so the text hangs under
        // the line.
        for (int hour = 0; hour < 24; hour++)
            canvas.drawText(mHourLabels[hour], mLabelWidth - mPadding, gridTop + hour * mHourHeight + line, mTextPaint);
        canvas.restore();
    }

    /**
     * Collects the events of the month of the first visible day and of the months before and after it.
     */
    private void loadEvents(int firstDay) {
        mEventList.clear();
        if (mMonthLoader == null)
            return;
        Calendar first = dayToCalendar(firstDay);
        // Months are counted as year * 12 + month (0-based), so month - 1 and month + 1 step
        // across year ends. For example, January 2024 is 24288, and 24287 gives year 2023, month
        // 11.
        int month = first.get(Calendar.YEAR) * 12 + first.get(Calendar.MONTH);
        for (int m = month - 1; m <= month + 1; m++)
            mEventList.addAll(mMonthLoader.getEvents(m / 12, m % 12));
    }

    /**
     * Draws the events that overlap the day. Events that overlap each other, directly or through
     * others, share the day's width in columns.
     */
    private void drawDayEvents(Canvas canvas, int day, float left, float width, float gridTop) {
        // Local midnights of this day and the next; with daylight saving, a day can be 23 or 25
        // hours long.
        long dayStart = dayToCalendar(day).getTimeInMillis();
        long dayEnd = dayToCalendar(day + 1).getTimeInMillis();
        List<WeekViewEvent> events = new ArrayList<>();
        for (WeekViewEvent event : mEventList) {
            // Half-open overlap test, so an event ending exactly at midnight is not drawn on the
            // next day.
            if (start(event) < dayEnd && end(event) > dayStart)
                events.add(event);
        }
        // Sorting by start makes each group below one contiguous run of the list.
        Collections.sort(events, (a, b) -> Long.compare(start(a), start(b)));
        int[] columns = new int[events.size()];
        int from = 0;
        // Each pass takes one group of events that chain together through overlaps. The group ends
        // at the first event that starts at or after the group's latest end.
        while (from < events.size()) {
            List<Long> columnEnds = new ArrayList<>();
            long groupEnd = end(events.get(from));
            int to = from;
            while (to < events.size() && (to == from || start(events.get(to)) < groupEnd)) {
                WeekViewEvent event = events.get(to);
                int column = 0;
                // An event takes the leftmost column whose last event has ended by its start. For
                // example, 8-10, 9-11 and 10-12 get columns 0, 1 and 0, and the group has two
                // columns.
                while (column < columnEnds.size() && columnEnds.get(column) > start(event))
                    column++;
                if (column == columnEnds.size())
                    columnEnds.add(end(event));
                else
                    columnEnds.set(column, end(event));
                columns[to] = column;
                groupEnd = Math.max(groupEnd, end(event));
                to++;
            }
            // Every event of a group gets this same width, even one that overlaps fewer events.
            float columnWidth = width / columnEnds.size();
            for (int i = from; i < to; i++) {
                WeekViewEvent event = events.get(i);
                // Times are clipped to the day, so an event that runs past midnight is cut at the
                // top or bottom of the grid.
                float top = gridTop + minuteOfDay(start(event), dayStart, dayEnd) / 60f * mHourHeight;
                float bottom = gridTop + minuteOfDay(end(event), dayStart, dayEnd) / 60f * mHourHeight;
                float boxLeft = left + columns[i] * columnWidth;
                // Inset by one dp on each side, leaving a gap between adjacent boxes.
                drawEvent(canvas, event, new RectF(boxLeft + mDensity, top + mDensity, boxLeft + columnWidth - mDensity, bottom - mDensity));
            }
            from = to;
        }
    }

    private static long start(WeekViewEvent event) {
        return event.getStartTime().getTimeInMillis();
    }

    private static long end(WeekViewEvent event) {
        return event.getEndTime().getTimeInMillis();
    }

    /**
     * The local clock time of the moment in minutes, 0 before and 1440 after the day.
     */
    private float minuteOfDay(long time, long dayStart, long dayEnd) {
        if (time <= dayStart)
            return 0;
        if (time >= dayEnd)
            return 24 * 60;
        mTmp.setTimeInMillis(time);
        // For example, 09:30:30 gives 570.5.
        return mTmp.get(Calendar.HOUR_OF_DAY) * 60 + mTmp.get(Calendar.MINUTE) + mTmp.get(Calendar.SECOND) / 60f;
    }

    @SuppressWarnings("deprecation")
    private void drawEvent(Canvas canvas, WeekViewEvent event, RectF rect) {
        // Boxes thinner than one dp are neither drawn nor recorded, so they cannot be tapped.
        if (rect.height() < mDensity || rect.width() < mDensity)
            return;
        if (event.getColor() != null)
            event.getColor().setPaintColor(mFillPaint);
        else
            mFillPaint.setColor(DEFAULT_EVENT_COLOR);
        canvas.drawRoundRect(rect, 2 * mDensity, 2 * mDensity, mFillPaint);
        // Recorded after the fill, so hit testing covers exactly the boxes that were drawn.
        mRects.add(rect);
        mRectEvents.add(event);

        int textWidth = (int) (rect.width() - 2 * mPadding);
        // Too narrow for text: the box stays, without a label.
        if (textWidth <= 0)
            return;
        int color = mFillPaint.getColor();
        // Perceived brightness using weights of 0.299, 0.587 and 0.114 on 0-255 channels. For
        // example, the default colour (63, 111, 181) gives 104, which gets white text.
        int brightness = (299 * android.graphics.Color.red(color) + 587 * android.graphics.Color.green(color)
                + 114 * android.graphics.Color.blue(color)) / 1000;
        mEventTextPaint.setColor(brightness > 150 ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
        SpannableStringBuilder text = new SpannableStringBuilder();
        // The name is bold. The location follows on its own line, or stands alone when there is no
        // name.
        if (event.getName() != null) {
            text.append(event.getName());
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (event.getLocation() != null && !event.getLocation().isEmpty())
            text.append(text.length() > 0 ? "\n" : "").append(event.getLocation());
        // Wraps the text to the box's inner width; the clip below cuts off lines that do not fit
        // the height.
        StaticLayout layout = new StaticLayout(text, mEventTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        canvas.save();
        canvas.clipRect(rect.left + mPadding, rect.top + mPadding, rect.right - mPadding, rect.bottom - mPadding);
        canvas.translate(rect.left + mPadding, rect.top + mPadding);
        layout.draw(canvas);
        canvas.restore();
    }
}
