/*
 * Maps module parts to tab positions: pages lists the parts in tab order, so position 0 is
 * OVERVIEW and position 5 is EVENT.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

public class ModulePart {
    static final int DESCRIPTION = 0;
    static final int OVERVIEW = 1;
    public static final int ANNOUNCEMENT = 2;
    public static final int ASSIGNMENT = 3;
    static final int LECTURERS = 7;
    public static final int RESOURCES = 6;
    public static final int GRADEBOOK = 5;
    public static final int EVENT = 4;

    private static final int[] pages = {
            OVERVIEW,
            ANNOUNCEMENT,
            ASSIGNMENT,
            GRADEBOOK,
            RESOURCES,
            EVENT
    };

    static int getPageCount() {
        return pages.length;
    }

    static int getPartByPage(int page) {
        return pages[page];
    }

    public static int getPageByPart(int part) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == part) {
                return i;
            }
        }

        // Parts missing from pages, such as DESCRIPTION or LECTURERS, give -1, whereas
        // getPartByPage throws for a page outside 0 to 5.
        return -1;
    }
}
