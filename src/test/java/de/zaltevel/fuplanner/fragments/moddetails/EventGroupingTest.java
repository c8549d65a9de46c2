package de.zaltevel.fuplanner.fragments.moddetails;

import de.zaltevel.fuplanner.TestSupport;
import de.zaltevel.fuplanner.services.kvv.types.Event;
import de.zaltevel.fuplanner.services.kvv.types.EventList;
import de.zaltevel.fuplanner.services.kvv.types.Modules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The events tab: weekly lectures and tutorials as one row a series, the other events one by one. */
@RunWith(RobolectricTestRunner.class)
public class EventGroupingTest {
    private static int sId = 0;

    /** An event of alp1 on a day of January 2026 (a month later for day > 31). */
    private static Event event(String type, String title, int day, int hour, int minute, int minutes, String location) {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2026, Calendar.JANUARY, day, hour, minute);
        return new Event("e" + sId++, type, title, minutes * 60000L, start.getTimeInMillis(), "alp1", location);
    }

    @Test
    public void weeklySeriesOfThreeOrMoreAreOneRowWithTheirGapsOthersAreListed() {
        EventList events = new EventList();
        String lecture = "Class section - Lecture";
        // Tuesdays 6, 13 and 27 January: the 20th is a gap
        events.add(event(lecture, "Vorlesung", 27, 10, 15, 90, "H1"));
        events.add(event(lecture, "Vorlesung", 6, 10, 15, 90, "H1"));
        events.add(event(lecture, "Vorlesung", 13, 10, 15, 90, "H1"));
        // same time, other room: a series of its own, too short for a row
        events.add(event(lecture, "Vorlesung", 6, 10, 15, 90, "H2"));
        events.add(event("Class section - Small Group", "Tutorium", 8, 14, 15, 90, "SR 6"));
        events.add(event("Class section - Small Group", "Tutorium", 15, 14, 15, 90, "SR 6"));
        events.add(event("Exam", "Klausur", 41, 10, 0, 120, "H1"));
        events.add(event("Meeting", "Sprechstunde", 9, 12, 0, 60, "R 1"));
        Modules.Module module = new Modules("anna").addModule(null, Collections.emptySet(), "ALP", Collections.emptySet(),
                "", "", "alp1", Modules.TYPE_KVV);
        module.events = events;
        ModDetailEventAdapter adapter = new ModDetailEventAdapter();
        adapter.setModule(module);

        assertEquals(Arrays.asList(
                "Lectures", "Tue, 10:15 AM - 11:45 AM (Vorlesung)", "01/06/26 - 01/27/26", "except 01/20/26",
                "Vorlesung", "01/06/26, 10:15 AM - 11:45 AM", "H2",
                "Tutorials", "Tutorium", "01/08/26, 2:15 PM - 3:45 PM", "SR 6", "Tutorium", "01/15/26, 2:15 PM - 3:45 PM", "SR 6",
                "Exams", "Klausur", "02/10/26, 10:00 AM - 12:00 PM", "H1",
                "Others", "Sprechstunde", "01/09/26, 12:00 PM - 1:00 PM", "R 1"), TestSupport.rows(TestSupport.showList(adapter)));
    }
}
