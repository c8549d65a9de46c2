package de.zaltevel.fuplanner.services.kvv.types;

import com.google.android.gms.common.internal.Objects;

import java.io.Serializable;

/**
 * One gradebook entry: the points reached of the maximum.
 */
public class Grade implements Serializable {
    private final String itemName;
    private final double points;
    private final double maxPoints;

    public Grade(String itemName, double points, double maxPoints) {
        this.itemName = itemName;
        this.points = points;
        this.maxPoints = maxPoints;
    }

    public String getItemName() {
        return itemName;
    }

    public double getPoints() {
        return points;
    }

    public double getMaxPoints() {
        return maxPoints;
    }

    /**
     * Built from the content, so a changed grade under the same name gets another hash.
     */
    public int hashCode() {
        return Objects.hashCode(itemName, points, maxPoints);
    }
}
