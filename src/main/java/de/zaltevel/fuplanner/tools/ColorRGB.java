/*
 * Opaque color built from channel values between 0 and 1, which are scaled to the 0 to 255 range
 * that Paint expects.
 */
package de.zaltevel.fuplanner.tools;

import android.graphics.Paint;

public class ColorRGB implements Color {

    private final int mRed;
    private final int mGreen;
    private final int mBlue;

    private ColorRGB(int red, int green, int blue) {
        this.mRed = red;
        this.mGreen = green;
        this.mBlue = blue;
    }

    public ColorRGB(double red, double green, double blue) {
        // The cast truncates: 0.5 * 255 = 127.5 becomes 127, and 1.0 becomes 255.
        this((int)(red * 255), (int)(green * 255), (int)(blue * 255));
    }

    @Override
    public void setPaintColor(Paint paint) {
        // Alpha is fixed at 255, so the color is always fully opaque.
        paint.setARGB(255, mRed, mGreen, mBlue);
    }

}
