package de.zaltevel.fuplanner.tools.ui.weekview;

import android.util.SparseArray;

import java.util.List;

/**
 * Asks the MonthChangeListener for the events of a month once and keeps them until clear().
 */
public class MonthLoader {

    public interface MonthChangeListener {
        // newMonth is 1-based (1 = January).
        List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    private final MonthChangeListener mListener;
    private final SparseArray<List<? extends WeekViewEvent>> mMonths = new SparseArray<>();

    MonthLoader(MonthChangeListener listener) {
        this.mListener = listener;
    }

    // month is 0-based here, as in Calendar.MONTH.
    List<? extends WeekViewEvent> getEvents(int year, int month) {
        int key = year * 12 + month;
        List<? extends WeekViewEvent> events = mMonths.get(key);
        if (events == null) {
            events = mListener.onMonthChange(year, month + 1);
            mMonths.put(key, events);
        }
        return events;
    }

    void clear() {
        mMonths.clear();
    }
}
