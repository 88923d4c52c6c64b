package com.talrevex.chipquarterback.utils.kf;

/**
 * Measuring and bitmap helpers of the app's views; the order module's DrawUtil holds them
 * (measureWidth, measureHeight, getScaledBitmap).
 */
public class DrawUtil extends com.talrevex.capitalorder.utils.DrawUtil {
}
