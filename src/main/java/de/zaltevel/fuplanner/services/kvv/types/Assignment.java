/*
 * Holds one module assignment as immutable, serializable data. The hash covers all seven fields,
 * so any change to a reloaded assignment shows as a new hash.
 */
package de.zaltevel.fuplanner.services.kvv.types;

import com.google.android.gms.common.internal.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One assignment of a module. attachments holds the attachment links.
 */
public class Assignment implements Serializable {
    private final String id;
    private final String title;
    private final long dueTime;
    private final String gradebookItemName;
    private final String gradeScale;
    private final ArrayList<String> attachments;
    private final String instructions;

    public Assignment(String id, String title, long dueTime, String gradebookItemName, String gradeScale, ArrayList<String> attachments, String instructions) {
        this.id = id;
        this.title = title;
        this.dueTime = dueTime;
        this.gradebookItemName = gradebookItemName;
        this.gradeScale = gradeScale;
        this.attachments = attachments;
        this.instructions = instructions;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns dueTime, the value passed to the constructor, unchanged.
     */
    public long getDueDate() {
        return dueTime;
    }

    /**
     * The attachment links, under the same getter name Announcement uses.
     */
    public List<String> getUrls() {
        return attachments;
    }

    public String getInstructions() {
        return instructions;
    }

    /**
     * Built from the content, so a changed assignment gets another hash.
     */
    public int hashCode() {
        // Also covers gradebookItemName and gradeScale, which have no getters, so a change only to
        // the grading still changes the hash.
        return Objects.hashCode(id, title, dueTime, gradebookItemName, gradeScale, attachments, instructions);
    }
}
