/*
 * Holds one news entry as fixed values that are set in the constructor and only read afterwards.
 */
package de.zaltevel.fuplanner.tools.types;

/**
 * One news entry. category 0 is a tip, 1 an update.
 */
public class News {
    private final String title;
    /**
     * Stored as given; nothing here limits it to 0 or 1.
     */
    private final int category;
    private final long date;
    private final String text;

    public News(String title, int category, long date, String text) {
        this.title = title;
        this.category = category;
        this.date = date;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public int getCategory() {
        return category;
    }

    public long getDate() {
        return date;
    }

    public String getText() {
        return text;
    }
}
