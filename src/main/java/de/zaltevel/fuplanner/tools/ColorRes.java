package de.zaltevel.fuplanner.tools;

import android.content.Context;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

public class ColorRes implements Color {
    private final Context mContext;
    private final int mResId;

    public ColorRes(Context context, int resId) {
        this.mContext = context;
        this.mResId = resId;
    }

    @Override
    public void setPaintColor(Paint paint) {
        // Paint.setColor takes a packed ARGB int, so the resource's color is looked up first.
        paint.setColor(ContextCompat.getColor(mContext, mResId));
    }
}
