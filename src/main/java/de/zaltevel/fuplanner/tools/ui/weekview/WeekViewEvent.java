package de.zaltevel.fuplanner.tools.ui.weekview;

import java.util.Calendar;

import de.zaltevel.fuplanner.tools.Color;

/**
 * One box of the week view: an identifier for the caller, the texts shown in the box, its time span
 * and its colour (the view's default colour when none is set).
 */
public class WeekViewEvent {
    private final String mIdentifier;
    private final String mName;
    private final String mLocation;
    private final Calendar mStartTime;
    private final Calendar mEndTime;
    private Color mColor;

    public WeekViewEvent(String identifier, String name, String location, Calendar startTime, Calendar endTime) {
        this.mIdentifier = identifier;
        this.mName = name;
        this.mLocation = location;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getName() {
        return mName;
    }

    public String getLocation() {
        return mLocation;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public Color getColor() {
        return mColor;
    }

    public void setColor(Color color) {
        this.mColor = color;
    }
}
