/*
 * Runs per-key loads for RecyclerView rows and pushes each loaded value back to the rows that
 * asked for it. A key is accepted only once: its first request registers the adapter and position,
 * and later requests are ignored while its entry exists. scheduleLoad delivers keys one at a time
 * through onLoadEvent(321, ...). queueLoad drains a queue through onLoadEvent(123, ...) in one
 * posted task. Subclasses load the value and pass it to putValue, which stores it and notifies
 * every registered row on the UI thread.
 */
package com.talrevex.chipquarterback.utils.kf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.domain.ItemCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SimpleManager<K, T> {
    /**
     * Keys waiting for scheduleLoad delivery; the head is the key being delivered.
     */
    private List<K> pendingKeys = new ArrayList<K>();
    private List<K> queuedKeys = new ArrayList<K>();
    /**
     * The presence of a key here marks it as already requested, even when its list is empty.
     */
    private Map<K, List<ItemCall>> adaptersByKey = new HashMap<K, List<ItemCall>>();
    private Map<K, T> values = new HashMap<K, T>();
    private Context context;
    private Handler handler;

    public SimpleManager(Context context) {
        this.context = context;
    }

    private synchronized void registerCall(RecyclerView.Adapter adapter, int position, K key) {
        if (adaptersByKey.get(key) == null) {
            // The list is created before the adapter check, so a null adapter still marks the key
            // as requested.
            adaptersByKey.put(key, new ArrayList<ItemCall>());
        } else {
            for (ItemCall itemCall : adaptersByKey.get(key)) {
                if (itemCall.adapter == adapter && itemCall.position == position) {
                    return;
                }
            }
        }

        if (adapter != null) {
            ItemCall itemCall = new ItemCall();

            itemCall.adapter = adapter;
            itemCall.position = position;

            List<ItemCall> calls = adaptersByKey.get(key);

            calls.add(itemCall);
            adaptersByKey.put(key, calls);
        }
    }

    public synchronized void scheduleLoad(RecyclerView.Adapter adapter, int position, K key) {
        if (!AppUtil.isEmpty(key)) {
            if (!adaptersByKey.containsKey(key)) {
                registerCall(adapter, position, key);

                // Only a key added to an empty list is delivered by the posted task; later keys
                // wait until a subclass calls completeNext.
                if (pendingKeys.size() == 0) {
                    if (pendingKeys != null) {
                        pendingKeys.add(key);
                    }

                    // new Handler() binds to the calling thread's looper, so this must be called
                    // from a looper thread such as the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            completeLoad(key);
                        }
                    }, 0);
                } else {
                    if (!pendingKeys.contains(key)) {
                        pendingKeys.add(key);
                    }
                }
            }
        }
    }

    public synchronized void queueLoad(RecyclerView.Adapter adapter, int position, K key) {
        if (!AppUtil.isEmpty(key)) {
            if (!adaptersByKey.containsKey(key)) {
                registerCall(adapter, position, key);

                if (queuedKeys != null) queuedKeys.add(key);

                // Only one drain task runs at a time. Keys queued before it runs are picked up by
                // its loop, and handler is reset once the queue is empty so the next call posts a
                // fresh task.
                if (handler == null) {
                    handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            while (!AppUtil.isEmpty(queuedKeys)) {
                                try {
                                    startLoad(queuedKeys.remove(0));
                                    Thread.sleep(0);
                                } catch (Exception ignored) {}
                            }

                            handler = null;
                        }
                    }, 0);
                }
            }
        }
    }

    public void notifyItems(K key, Object payload) {
        final List<ItemCall> itemCalls = adaptersByKey.get(key);

        if (itemCalls != null) {
            for (int i = 0; i < itemCalls.size(); i++) {
                final ItemCall itemCall = itemCalls.get(i);

                if (itemCall == null) {
                    continue;
                }

                // Rows with no adapter, or whose adapter has no items, are skipped.
                if(itemCall.adapter == null || itemCall.adapter.getItemCount() == 0) {
                    continue;
                }

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The context must be an Activity, because each row update is posted
                        // through runOnUiThread.
                        itemCall.adapter.notifyItemChanged(itemCall.position, payload);
                    }
                });
            }
        }
    }

    private synchronized void completeLoad(K key) {
        if (pendingKeys.size() > 0) {
            // Removes the head; the first scheduled post and completeNext both pass the key that
            // is at the head.
            pendingKeys.remove(0);
            onLoadEvent(321, key);
        }
    }

    public synchronized void putValue(K key, T value) {
        // The value is stored before notifying, so rows that rebind read the new value through
        // getValue.
        values.put(key, value);
        notifyItems(key, value);
    }

    private synchronized void startLoad(K key) {
        onLoadEvent(123, key);
    }

    public abstract void onLoadEvent(int type, K key);

    public T getValue(K key) {
        if (values != null) return values.get(key);
        return null;
    }

    public synchronized Map<K, T> getValues() {
        return values;
    }

    public synchronized void completeNext() {
        // Delivers the next pending key; with an empty list this does nothing.
        if (pendingKeys.size() > 0) {
            completeLoad(pendingKeys.get(0));
        }
    }
}
