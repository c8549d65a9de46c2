/*
 * Supplies the DateSortedList base with each News item's date and answers true to its reversed()
 * query.
 */
package de.zaltevel.fuplanner.tools.types;

import de.zaltevel.fuplanner.tools.DateSortedList;

public class NewsList extends DateSortedList<News> {

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getDateByItem(News t) {
        return t.getDate();
    }

    @Override
    protected boolean reversed() {
        return true;
    }
}
