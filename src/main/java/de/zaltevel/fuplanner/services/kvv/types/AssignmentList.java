package de.zaltevel.fuplanner.services.kvv.types;

import de.zaltevel.fuplanner.tools.DateSortedList;

/**
 * This class returns an List of assignments sorted after due date
 */

public class AssignmentList extends DateSortedList<Assignment> {
	/**
	 * Returning true asks DateSortedList for the reverse order, unlike EventList.
	 */
	public long getDateByItem(Assignment a) {
		return a.getDueDate();
	}

	public boolean reversed() {
		return true;
	}
}
