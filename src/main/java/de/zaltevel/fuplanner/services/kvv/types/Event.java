package de.zaltevel.fuplanner.services.kvv.types;

import com.google.android.gms.common.internal.Objects;

import de.zaltevel.fuplanner.tools.Color;
import de.zaltevel.fuplanner.tools.ColorRGB;

import java.io.Serializable;

/**
 * One appointment of a module, from start for duration milliseconds.
 */
public class Event implements Serializable {
    private final String eventId;
    private final String type;
    private final String title;
    private final long duration;
    private final long start;
    private final String moduleId;
    private final String location;

    public Event(String eventId, String type, String title, long duration, long start, String moduleId, String location) {
        this.eventId = eventId;
        this.type = type;
        this.title = title;
        this.duration = duration;
        this.start = start;
        this.moduleId = moduleId;
        this.location = location;
    }

    public String getId() {
        return eventId;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public long getStartDate() {
        return start;
    }

    public long getEndDate() {
        return start + duration;
    }

    public String getLocation() {
        return location;
    }

    public String getModuleId() {
        return moduleId;
    }

    /**
     * One colour per module, taken from its id, so the events of a module look alike. Each channel
     * stays between 0.3 and 0.8, light enough for text on it and never white.
     */
    public Color getColor() {
        int hash = moduleId == null ? 0 : moduleId.hashCode();
        return new ColorRGB(0.3 + 0.5 * (hash & 0xFF) / 255, 0.3 + 0.5 * ((hash >> 8) & 0xFF) / 255, 0.3 + 0.5 * ((hash >> 16) & 0xFF) / 255);
    }

    /**
     * Built from the content, so a moved or renamed event gets another hash.
     */
    public int hashCode() {
        return Objects.hashCode(eventId, type, title, duration, start, moduleId, location);
    }
}
