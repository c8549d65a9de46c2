/*
 * Holds one module announcement as immutable, serializable data. The hash covers every field, so a
 * stored announcement and a reloaded one only hash alike when nothing in them changed.
 */
package de.zaltevel.fuplanner.services.kvv.types;

import com.google.android.gms.common.internal.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One announcement of a module. urls holds the attachment links.
 */
public class Announcement implements Serializable {
    private final String id;
    private final String title;
    private final String body;
    private final String creator;
    private final long createdOn;
    private final ArrayList<String> urls;

    public Announcement(String id, String title, String body, String creator, long createdOn, ArrayList<String> urls) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.creator = creator;
        this.createdOn = createdOn;
        this.urls = urls;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public long getCreatedOn() {
        // The creation time as a long, just as it was given to the constructor.
        return createdOn;
    }

    public List<String> getUrls() {
        return urls;
    }

    /**
     * Built from the content, so a changed announcement gets another hash.
     */
    public int hashCode() {
        // Covers all six fields, creator included, though it has no getter: an edited body or one
        // more link gives a different value.
        return Objects.hashCode(id, title, body, creator, createdOn, urls);
    }
}
