/*
 * Holds one meal of a canteen day, serialized along with its Day and Canteen. Its immutable fields
 * carry the name, the category, three group prices and the notes. Day replaces a stored meal by
 * its id, and the screens derive a diet level and certificate bits from the note texts.
 */
package de.zaltevel.fuplanner.services.canteen.types;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One meal of a day. A negative price means there is none for that group.
 */
public class Meal implements Serializable {
    /**
     * matches() needs the whole string, hence ".*" around a word-bounded "bio": "bio gemüse"
     * matches, "biobrot" does not.
     */
    private static final Pattern BIO = Pattern.compile(".*\\bbio\\b.*");
    private static final Pattern MSC = Pattern.compile(".*\\bmsc\\b.*");

    private final int id;
    private final String name;
    private final String category;
    private final double priceStdnt;
    private final double priceEmply;
    private final double priceOther;
    private final List<String> notes;

    Meal(int id, String name, String category, double students, double employees, double others, String[] notes) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.priceStdnt = students;
        this.priceEmply = employees;
        this.priceOther = others;
        // Arrays.asList gives a fixed-size list backed by the given array; a null array throws
        // NullPointerException here.
        this.notes = Arrays.asList(notes);
    }

    /**
     * Package-private, used by Day to find the meal to replace.
     */
    int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public double getPriceStdnt() {
        return priceStdnt;
    }

    public double getPriceEmply() {
        return priceEmply;
    }

    public double getPriceOther() {
        return priceOther;
    }

    public List<String> getNotes() {
        return notes;
    }

    /**
     * 2 when a note says vegan, 1 when one says vegetarian ("vegetarisch"), else 0.
     */
    public int getVegan() {
        int vegan = 0;
        for (String note : notes) {
            // Locale.ROOT keeps lowercasing the same on every device locale.
            String word = note.toLowerCase(Locale.ROOT);
            // Vegan outranks vegetarian, so the loop can stop at the first vegan note.
            if (word.contains("vegan"))
                return 2;
            // "vegetari" covers both "vegetarisch" and "vegetarian"; the loop goes on in case a
            // later note says vegan.
            if (word.contains("vegetari"))
                vegan = 1;
        }
        return vegan;
    }

    /**
     * Bit 1 when a note names organic food ("bio"), bit 2 when one names MSC fish.
     */
    public int getCertificates() {
        int certificates = 0;
        for (String note : notes) {
            String word = note.toLowerCase(Locale.ROOT);
            // Notes ["Bio", "MSC"] set bits 1 and 2 and give 3; a single note naming both does the
            // same.
            if (BIO.matcher(word).matches())
                certificates |= 1;
            if (MSC.matcher(word).matches())
                certificates |= 2;
        }
        return certificates;
    }
}
