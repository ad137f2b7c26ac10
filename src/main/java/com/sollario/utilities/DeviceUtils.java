package com.sollario.utilities;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {
    /** The screen size in pixels: [0] width, [1] height (current orientation). */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
