package de.zaltevel.fuplanner.services.kvv.types;

import com.google.android.gms.common.internal.Objects;

import java.io.Serializable;

/**
 * A lecturer of a module.
 */
public class Lecturer implements Serializable {
    private final String firstName;
    private final String lastName;
    private final String email;
    private final boolean responsible;

    /**
     * Reads one entry of a KVV site's lecturer list, either "Last, First" or "First Last" (the
     * last word is the last name). The lecturers a site lists are the ones responsible for it.
     */
    public Lecturer(String raw) {
        String name = raw.trim();
        int split = name.indexOf(',');
        if (split >= 0) {
            lastName = name.substring(0, split).trim();
            firstName = name.substring(split + 1).trim();
        } else {
            split = name.lastIndexOf(' ');
            firstName = split >= 0 ? name.substring(0, split).trim() : "";
            lastName = name.substring(split + 1);
        }
        email = null;
        responsible = true;
    }

    public Lecturer(String firstName, String lastName, String email, boolean responsible) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.responsible = responsible;
    }

    public boolean isResponsible() {
        return responsible;
    }

    /**
     * The initial of the first name and the last name, e.g. "A. Smith"; the last name alone when
     * there is no first name.
     */
    public String getNameShort() {
        if (firstName == null || firstName.isEmpty())
            return lastName;
        return firstName.charAt(0) + ". " + lastName;
    }

    public String toString() {
        return getNameShort();
    }

    public boolean equals(Object object) {
        if (!(object instanceof Lecturer))
            return false;
        Lecturer lecturer = (Lecturer) object;
        return Objects.equal(firstName, lecturer.firstName) && Objects.equal(lastName, lecturer.lastName)
                && Objects.equal(email, lecturer.email) && responsible == lecturer.responsible;
    }

    public int hashCode() {
        return Objects.hashCode(firstName, lastName, email, responsible);
    }
}
