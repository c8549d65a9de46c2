/*
 * An ArrayList of items ordered by a timestamp that subclasses supply, split into past items
 * (dated before now) and upcoming ones. Sorting happens lazily: add resets split to -1, and the
 * next read through get, the size methods, getPast, getUpcoming or getEventsOfMonth re-sorts the
 * list and recomputes the split against the current time. Only add(T) marks the list for
 * re-sorting. The split reflects the moment of the last sort, so it goes stale as time passes.
 * When reversed() returns true, get counts from the newest item, and getPast and getUpcoming shift
 * their offsets to match.
 */
package de.zaltevel.fuplanner.tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public abstract class DateSortedList<T> extends ArrayList<T> {

    /**
     * Number of items dated before the moment of the last sort; -1 means the list still has to be
     * sorted.
     */
    private int split = -1;
    /**
     * While set, get returns the raw element without starting another sort and without applying
     * the reversal.
     */
    private boolean mSorting = false;

    public T getPast(int index) {
        if(split < 0) sort();
        if(index >= sizePast()) throw new ArrayIndexOutOfBoundsException(String.format("Index %d out of bounds! Only %d past events found!", index, split));
        // Reversed example: with 5 items, 2 past and 3 upcoming, getPast(0) becomes get(3), which
        // reads super.get(5 - 1 - 3) = super.get(1), the newest past item.
        if(reversed()) index += sizeUpcoming();
        return get(index);
    }

    public T getUpcoming(int index) {
        if(split < 0) sort();
        if(index >= sizeUpcoming()) throw new ArrayIndexOutOfBoundsException(String.format("Index %d out of bounds! Only %d upcoming events found!", index - split, size() - split));
        // Not reversed, the upcoming items follow the past block: with 2 past items,
        // getUpcoming(0) reads get(2).
        if(!reversed()) index += sizePast();
        return get(index);
    }

    @Override
    public T get(int index) {
        if(mSorting) return super.get(index);
        if(split < 0) sort();
        // Mirrors the index so that index 0 refers to the newest item.
        if(reversed()) index = size() - 1 - index;
        return super.get(index);
    }

    public int sizePast() {
        if(split < 0) sort();
        return split;
    }

    public int sizeUpcoming() {
        if(split < 0) sort();
        return size() - split;
    }


    @Override
    public boolean add(T event) {
        // Any addition can change both the order and the split, so the next read re-sorts.
        split = -1;
        return super.add(event);
    }

    /**
     * month is 1-based. Calendar months are 0-based, so month - 1 is the start and month is the
     * first day of the next month; 12 rolls over into January. An item at the first midnight of
     * a month belongs to that month.
     */
    public Iterator<T> getEventsOfMonth(int year, int month) {
        // The month is searched in the sorted order, so the list is sorted first.
        if(split < 0) sort();
        // A one-element array lets the anonymous iterator advance the shared position, because
        // captured locals must be effectively final.
        final int[] index = new int[] { 0 };

        final Calendar minC = Calendar.getInstance();
        minC.set(year, month - 1, 1, 0, 0, 0);
        minC.set(Calendar.MILLISECOND, 0);
        final Calendar maxC = Calendar.getInstance();
        maxC.set(year, month, 1, 0, 0, 0);
        maxC.set(Calendar.MILLISECOND, 0);

        while (index[0] < size() && getDateByItem(get(index[0])) < minC.getTimeInMillis()) index[0]++;

        // After the skip loop, the position sits on the first item not before the month start, and
        // hasNext stops at the first item at or after the start of the next month.
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return index[0] < size() && getDateByItem(get(index[0])) < maxC.getTimeInMillis();
            }

            @Override
            public T next() {
                // At the end it returns null instead of throwing NoSuchElementException.
                if(hasNext()) {
                    return get(index[0]++);
                }else{
                    return null;
                }
            }
        };
    }

    public void sort() {

        mSorting = true;
        // Sorts in ascending date order; Collections.sort is stable, so items with equal dates
        // keep their insertion order.
        Collections.sort(this, (o1, o2) -> {
            long date1 = getDateByItem(o1);
            long date2 = getDateByItem(o2);
            return (date1 < date2 ? -1 : (date1 == date2 ? 0 : 1));
        });

        split = 0;
        long now = System.currentTimeMillis();
        // Counts the leading items dated strictly before now and stops at the first one that is
        // not, which is valid only because the list was just sorted.
        for(T event : this) {
            if(getDateByItem(event) < now) {
                split++;
                continue;
            }
            break;
        }
        mSorting = false;
    }

    /**
     * Returns a timestamp in milliseconds, because the split compares it with
     * System.currentTimeMillis().
     */
    protected abstract long getDateByItem(T event);
    /**
     * Subclasses override this to return true when get should list items newest first.
     */
    protected boolean reversed() {
        return false;
    }

}
