package de.zaltevel.fuplanner.tools;

import android.content.Context;

public class UtilsUi {
    /**
     * Scales by the screen density, e.g. 10 dp give 20 px on a screen of density 2.
     */
    public static float convertDpToPixels(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
