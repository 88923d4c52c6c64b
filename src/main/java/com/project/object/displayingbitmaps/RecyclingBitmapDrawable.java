/*
 * Bitmap drawable that counts how many holders are using it. setInUse changes the count under the
 * object lock and then checks whether the bitmap can be recycled. Recycling happens only when both
 * counters are at or below zero, the drawable has been used at least once, and the bitmap is still
 * present and not yet recycled.
 */
package com.project.object.displayingbitmaps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 能检测是否在使用的BitmapDrawable的子类。
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int useCount;
    private int displayCount;

    /**
     * 是否曾被使用过。一旦置为true便不再变回false。
     */
    private boolean hasBeenUsed;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    private synchronized boolean isBitmapValid() {
        return (getBitmap() != null && !getBitmap().isRecycled());
    }

    /**
     * 提示 drawable 正在使用。
     *
     * @param inUse boolean表示drawable 是否正在被使用。
     */
    public void setInUse(boolean inUse) {
        synchronized (this) {
            // 更新 UseCount
            if (inUse) {
                useCount++;
                hasBeenUsed = true;
            } else {
                // For example, two true calls followed by one false call leave the count at 1, so
                // the bitmap is kept.
                useCount--;
            }
        }

        // 检查是否可以回收
        recycleIfUnused();
    }

    /**
     * 当 bitmap 有效、不再显示也不再使用、且曾被使用过时，回收该 bitmap。
     */
    private synchronized void recycleIfUnused() {
        // The isBitmapValid check stops a bitmap that is already recycled from being recycled
        // again on later releases.
        if (displayCount <= 0 && useCount <= 0 && hasBeenUsed && isBitmapValid()) {
            getBitmap().recycle();
        }
    }
}
