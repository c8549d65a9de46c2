package de.zaltevel.fuplanner.services.canteen.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A canteen and its open days, sorted by date.
 */
public class Canteen implements Serializable {
    private final int id;
    private String name;
    private String city;
    private String address;
    private final ArrayList<Day> days = new ArrayList<>();

    Canteen(int id, String name, String city, String address) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.address = address;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public int size() {
        return days.size();
    }

    public Day get(int index) {
        return days.get(index);
    }

    /**
     * Adds an open day in date order; a known date keeps its day and meals. A closed day gets no
     * page, so it is dropped, also when it was open before.
     */
    public void addDay(Calendar calendar, boolean closed) {
        int index = indexOf(calendar);
        if (index >= 0) {
            if (closed)
                days.remove(index);
        } else if (!closed) {
            days.add(-index - 1, new Day(id, calendar));
        }
    }

    /**
     * Takes over the name and place of another copy of this canteen. The days stay: a fresh copy
     * from the canteen list has none, and the day list is loaded into the known canteen itself.
     */
    public void update(Canteen canteen) {
        name = canteen.name;
        city = canteen.city;
        address = canteen.address;
    }

    /**
     * Drops the days before today.
     */
    public void cleanUpDays() {
        Calendar today = keyToCalendar(calendarToKey(Calendar.getInstance()));
        while (!days.isEmpty() && days.get(0).getCalendar().before(today))
            days.remove(0);
    }

    /**
     * The index of the day with this date, else -(insertion point) - 1, as in a binary search.
     */
    private int indexOf(Calendar calendar) {
        for (int i = 0; i < days.size(); i++) {
            int order = days.get(i).getCalendar().compareTo(calendar);
            if (order == 0)
                return i;
            if (order > 0)
                return -i - 1;
        }
        return -days.size() - 1;
    }

    /**
     * "2019-07-25" gives midnight of that date in the local time zone.
     */
    public static Calendar keyToCalendar(String key) {
        String[] parts = key.split("-");
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        return calendar;
    }

    public static String calendarToKey(Calendar calendar) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
