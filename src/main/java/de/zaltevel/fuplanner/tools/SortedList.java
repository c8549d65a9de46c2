package de.zaltevel.fuplanner.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list kept in the order of compare. Items are found by an identifier of type I and can be
 * iterated through a filter of type F.
 */
public abstract class SortedList<T, I, F> implements Iterable<T>, Serializable {
    private final ArrayList<T> mList = new ArrayList<>();

    /**
     * Inserts behind every item that does not compare larger, so equal items keep the order in
     * which they were added.
     */
    public void add(T newObj) {
        int index = mList.size();
        while (index > 0 && compare(mList.get(index - 1), newObj) > 0)
            index--;
        mList.add(index, newObj);
    }

    public T get(int index) {
        return mList.get(index);
    }

    public int size() {
        return mList.size();
    }

    /**
     * Returns null when no item has the identifier.
     */
    public T getById(I identifier) {
        for (T obj : mList) {
            if (hasIdentifier(obj, identifier))
                return obj;
        }
        return null;
    }

    @Override
    public Iterator<T> iterator() {
        return mList.iterator();
    }

    /**
     * Iterates, in order, over the items that pass hasFilter.
     */
    public Iterator<T> filteredIterator(F filter) {
        return new Iterator<T>() {
            private int index = skip(0);

            private int skip(int from) {
                while (from < mList.size() && !hasFilter(mList.get(from), filter))
                    from++;
                return from;
            }

            @Override
            public boolean hasNext() {
                return index < mList.size();
            }

            @Override
            public T next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                T obj = mList.get(index);
                index = skip(index + 1);
                return obj;
            }
        };
    }

    public String toString() {
        return mList.toString();
    }

    public abstract int compare(T o1, T o2);

    public abstract boolean hasIdentifier(T obj, I identifier);

    public abstract boolean hasFilter(T obj, F filter);
}
