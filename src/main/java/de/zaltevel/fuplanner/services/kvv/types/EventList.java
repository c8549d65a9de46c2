package de.zaltevel.fuplanner.services.kvv.types;

import de.zaltevel.fuplanner.tools.DateSortedList;

/**
 * This class returns an List of events sorted after end date
 */
public class EventList extends DateSortedList<Event> {
	public long getDateByItem(Event e) {
		return e.getEndDate();
	}

	public boolean reversed() {
		// Sorted by end date. False keeps the normal order, unlike AssignmentList.
		return false;
	}
}
