/*
 * Collects events into the inherited date-sorted list and also clusters them into weekly repeating
 * series. Each added event is first stored by the superclass, then offered to the existing groups
 * in creation order; the first group whose weekday, time of day, duration and location all match
 * takes it, otherwise it starts a new group. Each group tracks its first and last calendar day and
 * the in-range weeks that had no event, while skippedDayCount on the outer list is one running
 * total shared by all groups.
 */
package de.zaltevel.fuplanner.services.kvv.types;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Returns an List of grouped events sorted by end date
 */
public class GroupedEvents extends EventList {
    final private ArrayList<Group> groups = new ArrayList<>();
    private int skippedDayCount = 0;

    @Override
    public boolean add(Event o) {
        // The returned flag is always the superclass result; grouping never changes it.
        boolean ret = super.add(o);

        // The first matching group wins, so an event joins at most one group.
        for (Group g : groups) {
            if (g.add(o)) {
                return ret;
            }
        }
        groups.add(new Group(o));

        return ret;
    }

    public List<Group> getGroups() {
        return Collections.unmodifiableList(groups);
    }

    public int getSkippedDayCount() {
        return skippedDayCount;
    }

    /**
     * Inner (non-static) class so that add can update the enclosing list's skippedDayCount.
     */
    public class Group implements Iterable<Event> {
        final private ArrayList<Event> allEvents = new ArrayList<>();
        private long firstDate;
        private long lastDate;
        private final ArrayList<Long> skippedDates;

        private final int dayOfWeek;
        private final long startTime;   //in milliseconds, starting from midnight
        private final long duration;    //in milliseconds
        private final String location;
        private final String title;

        private Group(final Event e) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(e.getStartDate());
            dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // Milliseconds since local midnight in the default time zone, e.g. 10:15:00.000 gives
            // 36,900,000.
            startTime = c.get(Calendar.HOUR_OF_DAY) * 1000 * 60 * 60
                    + c.get(Calendar.MINUTE) * 1000 * 60
                    + c.get(Calendar.SECOND) * 1000
                    + c.get(Calendar.MILLISECOND);
            duration = e.getEndDate() - e.getStartDate();
            location = e.getLocation();

            title = e.getTitle();

            skippedDates = new ArrayList<>();

            //Reset Time to 00:00:00
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // firstDate and lastDate are always local midnights, which is what the skipped-date
            // comparisons and the remove in add rely on.
            firstDate = c.getTimeInMillis();
            lastDate = firstDate;
            allEvents.add(e);
        }

        final private boolean add(final Event e) {
            // Filter which events could match this event
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(e.getStartDate());
            int nDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            long nStartTime = c.get(Calendar.HOUR_OF_DAY) * 1000 * 60 * 60
                    + c.get(Calendar.MINUTE) * 1000 * 60
                    + c.get(Calendar.SECOND) * 1000
                    + c.get(Calendar.MILLISECOND);
            long nDuration = e.getEndDate() - e.getStartDate();
            String nLocation = e.getLocation();

            // The title is not compared, so events with different titles can share a group, and
            // the group keeps the first event's title.
            if (dayOfWeek != nDayOfWeek
                    || startTime != nStartTime
                    || duration != nDuration
                    || !location.equals(nLocation)) {
                return false;
            }

            //Reset Time to 00:00:00
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long nDate = c.getTimeInMillis();


            // An equal weekday guarantees nDate lies a whole number of weeks away, so the loops
            // stop exactly on it. Example: the range ends on the 1st and a new event falls on the
            // 22nd. The 8th and 15th are then recorded as skipped, and lastDate becomes the 22nd.
            if (nDate < firstDate) {
                // Mirror of the forward case: step one week back first, then record every week
                // strictly between the new date and the old start. Example: range starts on the
                // 22nd and the new event is on the 1st, so the 15th and 8th are skipped and
                // firstDate becomes the 1st.
                firstDate = addDays(firstDate, -7);
                while (firstDate > nDate) {
                    skippedDates.add(firstDate);
                    skippedDayCount++;
                    firstDate = addDays(firstDate, -7);
                }
            } else if (nDate > lastDate) {
                lastDate = addDays(lastDate, 7);
                while (lastDate < nDate) {
                    skippedDates.add(lastDate);
                    skippedDayCount++;
                    lastDate = addDays(lastDate, 7);
                }
            } else {
                // Only count down if the date really was a skipped one
                if (skippedDates.remove(nDate)) {
                    skippedDayCount--;
                }
            }

            allEvents.add(e);
            return true;
        }

        /**
         * Calendar day arithmetic keeps local midnight across daylight-saving changes, where
         * adding 7 × 24 h of milliseconds would drift by an hour.
         */
        private long addDays(long milli, int days) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(milli);
            c.add(Calendar.DAY_OF_YEAR, days);
            return c.getTimeInMillis();
        }

        public long getFirstDate() {
            return firstDate;
        }

        public long getLastDate() {
            return lastDate;
        }

        public List<Long> getSkippedDates() {
            return Collections.unmodifiableList(skippedDates);
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getDuration() {
            return duration;
        }

        public String getLocation() {
            return location;
        }

        public String getTitle() {
            return title;
        }

        public String toString() {
            return String.format("%d - %d - %d - %s", dayOfWeek, startTime, duration, skippedDates);
        }

        @Override
        public Iterator<Event> iterator() {
            // Callers can iterate but not change the group's events.
            return Collections.unmodifiableList(allEvents).iterator();
        }

        public int size() {
            return allEvents.size();
        }
    }
}
