package com.talrevex.capitalorder.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues keys (each non-empty key once) and keeps the loaded values by key. Every queued key is
 * handed to onRequest on the main looper; the subclass stores its result with put.
 */
public abstract class SimpleManager<K, T> {
    private final List<K> requested = new ArrayList<>();
    private final Map<K, T> values = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    public SimpleManager(Context context) {
        this.context = context;
    }

    public abstract void onRequest(int position, K key);

    public synchronized void request(RecyclerView.Adapter adapter, int position, K key) {
        if (key == null || "".equals(key) || requested.contains(key)) return;
        requested.add(key);
        handler.post(() -> onRequest(position, key));
    }

    public synchronized void put(K key, T value) {
        values.put(key, value);
    }

    public synchronized Map<K, T> getMap() {
        return values;
    }
}
