/*
 * Orders modules with the newest semester first and then by title, ignoring case. Modules are
 * identified by their ID and filtered by exact semester. Because of this order, the first element
 * carries the latest semester.
 */
package de.zaltevel.fuplanner.services.kvv.types;

import de.zaltevel.fuplanner.tools.SortedList;

public class SortedListModule extends SortedList<Modules.Module, String, Semester> {
    private static final int EQUAL = 0;
    private static final int LARGER = 1;
    private static final int SMALLER = -1;

    @Override
    public int compare(Modules.Module o1, Modules.Module o2) {
        // Latest semester first
        int result = 0;
        try {
            // Negated so that later semesters sort first. If the call throws, result stays 0 and
            // the titles decide the order.
            result = -compareSemester(o1.semester, o2.semester);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if(result != EQUAL) return result;

        // Alphabetical order
        return o1.title.compareToIgnoreCase(o2.title);
    }

    @Override
    public void add(Modules.Module newObj) {
        super.add(newObj);
    }

    public Semester getLatestSemester() {
        if(size() > 0) {
            // Null semesters compare below all others and so sort last; the first element
            // therefore has the newest semester unless every module lacks one.
            return this.get(0).semester;
        }
        return null;
    }

    private static int compareSemester(Semester a, Semester b) throws NoSuchFieldException {
        if(a == null && b == null) return EQUAL;
        if(a == null) return SMALLER;
        if(b == null) return LARGER;
        if(a.getYear() == b.getYear()) {
            if(a.getType() == b.getType()) {
                return EQUAL;
            } else {
                // In the same year the summer semester ranks below the winter semester. So SS 19
                // against WS 19 gives SMALLER, and after negation in compare, WS 19 sorts first.
                return a.getType() == Semester.SEM_SS ? SMALLER : LARGER;
            }
        } else {
            return a.getYear() >= b.getYear() ? LARGER : SMALLER;
        }
    }



    @Override
    public boolean hasIdentifier(Modules.Module obj, String identifier) {
        return obj.getID().equals(identifier);
    }

    @Override
    public boolean hasFilter(Modules.Module obj, Semester filter) {
        // Modules without a semester never match any filter.
        return obj.semester != null && obj.semester.equals(filter);
    }
}
