/*
 * Checks the month boundary of EventList.getEventsOfMonth with an event that ends exactly at
 * midnight on 1 February.
 */
package de.zaltevel.fuplanner.tools;

import de.zaltevel.fuplanner.services.kvv.types.Event;
import de.zaltevel.fuplanner.services.kvv.types.EventList;

import org.junit.Test;

import java.util.Calendar;
import java.util.Iterator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** The schedule asks for the events of a month: from its first midnight up to the next month's. */
public class DateSortedListTest {

    @Test
    public void eventEndingAtMidnightOfTheFirstBelongsToTheNewMonth() {
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(2026, Calendar.FEBRUARY, 1, 0, 0);
        // Starts two hours before that midnight, at 22:00 on 31 January, and lasts the two hours
        // up to it.
        Event event = new Event("e1", "Class section - Lecture", "Vorlesung", 2 * 3600000L, end.getTimeInMillis() - 2 * 3600000L, "alp1", "H1");
        EventList events = new EventList();
        events.add(event);

        // Months count from 1 here, unlike Calendar's; January yields nothing even though the
        // event starts on its 31st.
        assertFalse(events.getEventsOfMonth(2026, 1).hasNext());
        Iterator<Event> february = events.getEventsOfMonth(2026, 2);
        assertSame(event, february.next());
        assertFalse(february.hasNext());
    }
}
