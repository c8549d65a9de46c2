/*
 * Lets callers apply a color to a Paint without knowing how that color is stored.
 */
package de.zaltevel.fuplanner.tools;

import android.graphics.Paint;

public interface Color {
    void setPaintColor(Paint paint);
}
