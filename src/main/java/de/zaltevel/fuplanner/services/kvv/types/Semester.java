/*
 * Identifies a semester by a type constant, winter or summer, and a year. It is built either from
 * the two numbers or by parsing text that starts with "SS" or "WS", a space and two digits. Two
 * semesters are equal when both type and year match.
 */
package de.zaltevel.fuplanner.services.kvv.types;

import de.zaltevel.fuplanner.tools.Regex;

import java.io.Serializable;

public class Semester implements Serializable {
    public static final int SEM_WS = 1;
    public static final int SEM_SS = 2;

    private int type;
    private int year;

    public Semester(int type, int year) {
        this.type = type;
        this.year = year;
    }

    public Semester(String semesterString) throws NoSuchFieldException {
        String typeString = Regex.regex("^(SS|WS) ", semesterString);
        // The second call reads capture group 2, the two digits after the prefix.
        String yearString = Regex.regex("^(SS|WS) ([0-9]{2})", semesterString, 2);

        // Any prefix other than "SS" is stored as winter.
        this.type = typeString.equals("SS") ? SEM_SS : SEM_WS;
        this.year = Integer.parseInt(yearString);
    }

    public int getType() {
        return type;
    }

    public int getYear() {
        return year;
    }

    public boolean equals(Object object) {
        if(object instanceof Semester) {
            Semester semester = (Semester) object;
            return semester.type == this.type && semester.year == this.year;
        }
        return false;
    }
}
