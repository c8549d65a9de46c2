package de.zaltevel.fuplanner.tools;

import android.graphics.Paint;

public class ColorRes implements Color {
    private final int mResId;

    public ColorRes(int resId) {
        this.mResId = resId;
    }

    @Override
    public void setPaintColor(Paint paint) {
        // Paint.setColor takes a packed ARGB int, and the stored value is passed unchanged.
        paint.setColor(mResId);
    }
}
