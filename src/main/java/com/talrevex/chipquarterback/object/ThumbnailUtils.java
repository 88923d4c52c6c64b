/*
 * Keeps a context and a string-keyed drawable cache that clearCache empties; releaseAdapter has an
 * empty body, so calling it with an adapter changes no state.
 */
package com.talrevex.chipquarterback.object;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

import com.project.util.resolution.SetResolution;

import java.util.HashMap;
import java.util.Map;

public class ThumbnailUtils {
    private Context context;
    /**
     * Keys are strings; clearCache is the only method here that changes the map.
     */
    private Map<String, Drawable> drawableCache = new HashMap<>();

    public ThumbnailUtils(Context context) {
        this.context = context;
        context.getSharedPreferences(SetResolution.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void clearCache() {
        drawableCache.clear();
    }

    public void releaseAdapter(RecyclerView.Adapter adapter) {
    }
}
