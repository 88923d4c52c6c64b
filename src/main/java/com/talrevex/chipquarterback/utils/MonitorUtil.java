/*
 * Keeps an on-screen debug overlay that reports socket activity, and does so only while the public
 * flag is true. show attaches a MonitorView to the activity's root view. The reporting methods
 * then update, for each socket type, its status text, its list of subscribed keys and a count of
 * connected types, and each pushes a trace line. Every public method except show returns at once
 * when no overlay is attached. All view work is posted with runOnUiThread, so the Context passed
 * in must be an Activity. reset detaches the view and clears the shared lists and the retry count.
 */
package com.talrevex.chipquarterback.utils;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.talrevex.chipquarterback.object.MonitorView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorUtil {
    /**
     * Socket categories tracked by the overlay. The name() of each value is both the entry stored
     * in lineTypes and the prefix shown in the status text for Filter, List, Owl and Chips.
     */
    public enum SocketType {
        StarWave,
        AppWave,
        Filter,
        List,
        Owl,
        Chips;
    }

    /**
     * Names of the socket types currently reported as connected. showConnected adds a name once
     * and showClosed removes it, so the size of this list is the line count shown. Copy-on-write
     * lists let the UI thread and callers' threads read and change these lists without explicit
     * locking.
     */
    private static List<String> lineTypes = new CopyOnWriteArrayList<>();
    /**
     * Subscribed keys, one list per type. Each list holds a key at most once, and its size is the
     * count shown beside that type's status.
     */
    private static List<String> starWaveItems = new CopyOnWriteArrayList<>();
    private static List<String> appWaveItems = new CopyOnWriteArrayList<>();
    private static List<String> filterItems = new CopyOnWriteArrayList<>();
    private static List<String> listItems = new CopyOnWriteArrayList<>();
    private static List<String> owlItems = new CopyOnWriteArrayList<>();
    private static List<String> chipsItems = new CopyOnWriteArrayList<>();

    /**
     * Master switch. While it is false, every method returns before touching the view or the
     * lists.
     */
    public static boolean enabled = false;
    /**
     * Number of retry calls since the last reset; the overlay displays it.
     */
    private static int retryCount = 0;
    /**
     * Last status text for each type. It is kept so that subscribe and unsubscribe can redraw the
     * status with a new count without being told the connection state.
     */
    private static String starWaveStatus = "";
    private static String appWaveStatus = "";
    private static String filterStatus = "";
    private static String listStatus = "";
    private static String owlStatus = "";
    private static String chipsStatus = "";

    /**
     * The attached overlay, or null when none is shown. It is assigned and cleared only inside
     * posted UI-thread runnables.
     */
    private static MonitorView monitorView;

    /**
     * Removing the view and nulling the field happen later on the UI thread, while the lists and
     * retry count are cleared at once on the calling thread. When no overlay is attached the
     * method returns early, so the lists keep their contents.
     */
    public static void reset(Context context) {
        if (!enabled) return;
        if (monitorView == null) return;
        ((Activity) context).runOnUiThread(() -> {
            try {
                ViewGroup view = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
                view.removeView(monitorView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The field is cleared even if removeView threw, so later reporting calls return
            // early.
            monitorView = null;
        });

        lineTypes.clear();
        starWaveItems.clear();
        appWaveItems.clear();
        filterItems.clear();
        listItems.clear();
        owlItems.clear();
        chipsItems.clear();

        retryCount = 0;
    }

    /**
     * There is no null check here. monitorView is only set once the posted runnable runs, so
     * events reported before then are dropped by the other methods' null checks.
     */
    public static void show(Context context) {
        if (!enabled) return;
        ((Activity) context).runOnUiThread(() -> {
            try {
                ViewGroup view = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
                monitorView = new MonitorView(context);
                view.addView(monitorView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    public static void retry(Context context) {
        if (!enabled) return;
        if (monitorView == null) return;
        // The count is incremented before posting. The runnable reads the field when it runs, not
        // a captured copy.
        retryCount++;
        ((Activity) context).runOnUiThread(() -> {
            try {
                monitorView.setRetryCounts(retryCount);
                showTrace("retry-" + retryCount);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Stores the connecting status for the type and redraws that type's slot with its current key
     * count. StarWave and AppWave have their own setters, and List uses the secondary slot.
     * Filter, Owl and Chips all write the primary slot, so it shows whichever of them reported
     * last, prefixed with the type name, for example "Chips 嘗試連線".
     */
    public static void showConnecting(Context ctx, SocketType type) {
        if (!enabled) return;
        if (monitorView == null) return;
        ((Activity) ctx).runOnUiThread(() -> {
            try {
                if (type == SocketType.StarWave) {
                    starWaveStatus = "嘗試連線";
                    monitorView.setStarWsStatus("嘗試連線", starWaveItems.size());
                } else if (type == SocketType.AppWave) {
                    appWaveStatus = "嘗試連線";
                    monitorView.setAppWsStatus("嘗試連線", appWaveItems.size());
                } else if (type == SocketType.Filter) {
                    filterStatus = "嘗試連線";
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), "嘗試連線"), filterItems.size());
                } else if (type == SocketType.List) {
                    listStatus = "嘗試連線";
                    monitorView.setSecondaryStatus(String.format("%s %s", type.name(), "嘗試連線"), listItems.size());
                } else if (type == SocketType.Owl) {
                    owlStatus = "嘗試連線";
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), "嘗試連線"), owlItems.size());
                } else if (type == SocketType.Chips) {
                    chipsStatus = "嘗試連線";
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), "嘗試連線"), chipsItems.size());
                }
                showTrace(String.format("%s - %s", type.name(), "嘗試連線"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Removes the key from the type's list if it is present. An absent key changes nothing, but
     * the view is still redrawn with the stored status and a trace line such as "Chips 退訂-key" is
     * still written.
     */
    public static void unsubscribe(Context ctx, SocketType type, String key) {
        if (!enabled) return;
        if (monitorView == null) return;
        ((Activity) ctx).runOnUiThread(() -> {
            try {
                if (type == SocketType.StarWave) {
                    if (starWaveItems.contains(key)) {
                        starWaveItems.remove(key);
                    }
                    monitorView.setStarWsStatus(starWaveStatus, starWaveItems.size());
                } else if (type == SocketType.AppWave) {
                    if (appWaveItems.contains(key)) {
                        appWaveItems.remove(key);
                    }
                    monitorView.setAppWsStatus(appWaveStatus, appWaveItems.size());
                } else if (type == SocketType.Filter) {
                    if (filterItems.contains(key)) {
                        filterItems.remove(key);
                    }
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), filterStatus), filterItems.size());
                } else if (type == SocketType.List) {
                    if (listItems.contains(key)) {
                        listItems.remove(key);
                    }
                    monitorView.setSecondaryStatus(String.format("%s %s", type.name(), listStatus), listItems.size());
                } else if (type == SocketType.Owl) {
                    if (owlItems.contains(key)) {
                        owlItems.remove(key);
                    }
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), owlStatus), owlItems.size());
                } else if (type == SocketType.Chips) {
                    if (chipsItems.contains(key)) {
                        chipsItems.remove(key);
                    }
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), chipsStatus), chipsItems.size());
                }
                showTrace(String.format("%s 退訂-%s", type, key));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Registers the type as connected before its status changes, so the line count already
     * includes it when the new status appears. Unlike showConnecting, this writes the trace line
     * before updating the status.
     */
    public static void showConnected(Context ctx, SocketType type) {
        if (!enabled) return;
        if (monitorView == null) return;
        ((Activity) ctx).runOnUiThread(() -> {
            try {
                addLineType(type);
                showTrace(String.format("%s - %s", type.name(), "成功連線"));

                if (type == SocketType.StarWave) {
                    starWaveStatus = "成功連線";
                    monitorView.setStarWsStatus("成功連線", starWaveItems.size());
                } else if (type == SocketType.AppWave) {
                    appWaveStatus = "成功連線";
                    monitorView.setAppWsStatus("成功連線", appWaveItems.size());
                } else if (type == SocketType.Filter) {
                    filterStatus = "成功連線";
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), "成功連線"), filterItems.size());
                } else if (type == SocketType.List) {
                    listStatus = "成功連線";
                    monitorView.setSecondaryStatus(String.format("%s %s", type.name(), "成功連線"), listItems.size());
                } else if (type == SocketType.Owl) {
                    owlStatus = "成功連線";
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), "成功連線"), owlItems.size());
                } else if (type == SocketType.Chips) {
                    chipsStatus = "成功連線";
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), "成功連線"), chipsItems.size());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Adds the key only if it is absent, so repeated subscriptions count once. For example,
     * subscribing the same Chips key twice after a connect leaves chipsItems at size 1, and the
     * primary slot shows "Chips 成功連線" with count 1.
     */
    public static void subscribe(Context ctx, SocketType type, String key) {
        if (!enabled) return;
        if (monitorView == null) return;
        ((Activity) ctx).runOnUiThread(() -> {
            try {
                if (type == SocketType.StarWave) {
                    if (!starWaveItems.contains(key)) {
                        starWaveItems.add(key);
                    }
                    monitorView.setStarWsStatus(starWaveStatus, starWaveItems.size());
                } else if (type == SocketType.AppWave) {
                    if (!appWaveItems.contains(key)) {
                        appWaveItems.add(key);
                    }
                    monitorView.setAppWsStatus(appWaveStatus, appWaveItems.size());
                } else if (type == SocketType.Filter) {
                    if (!filterItems.contains(key)) {
                        filterItems.add(key);
                    }
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), filterStatus), filterItems.size());
                } else if (type == SocketType.List) {
                    if (!listItems.contains(key)) {
                        listItems.add(key);
                    }
                    monitorView.setSecondaryStatus(String.format("%s %s", type.name(), listStatus), listItems.size());
                } else if (type == SocketType.Owl) {
                    if (!owlItems.contains(key)) {
                        owlItems.add(key);
                    }
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), owlStatus), owlItems.size());
                } else if (type == SocketType.Chips) {
                    if (!chipsItems.contains(key)) {
                        chipsItems.add(key);
                    }
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), chipsStatus), chipsItems.size());
                }
                showTrace(String.format("%s 訂閱-%s", type, key));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Drops the type from the connected set, then clears its key list. The count shown with the
     * closed status is therefore 0, and later subscriptions start from an empty list.
     */
    public static void showClosed(Context ctx, SocketType type) {
        if (!enabled) return;

        if (monitorView == null) return;
        ((Activity) ctx).runOnUiThread(() -> {
            try {
                removeLineType(type);
                showTrace(String.format("%s - %s", type.name(), "關閉連線"));

                if (type == SocketType.StarWave) {
                    starWaveStatus = "關閉連線";
                    starWaveItems.clear();
                    monitorView.setStarWsStatus("關閉連線", starWaveItems.size());
                } else if (type == SocketType.AppWave) {
                    appWaveStatus = "關閉連線";
                    appWaveItems.clear();
                    monitorView.setAppWsStatus("關閉連線", appWaveItems.size());
                } else if (type == SocketType.Filter) {
                    filterStatus = "關閉連線";
                    filterItems.clear();
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), "關閉連線"), filterItems.size());
                } else if (type == SocketType.List) {
                    listStatus = "關閉連線";
                    listItems.clear();
                    monitorView.setSecondaryStatus(String.format("%s %s", type.name(), "關閉連線"), listItems.size());
                } else if (type == SocketType.Owl) {
                    owlStatus = "關閉連線";
                    owlItems.clear();
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), "關閉連線"),owlItems.size());
                } else if (type == SocketType.Chips) {
                    chipsStatus = "關閉連線";
                    chipsItems.clear();
                    monitorView.setPrimaryStatus(String.format("%s %s", type.name(), "關閉連線"), chipsItems.size());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Callers are the UI-thread runnables above, which checked that monitorView was non-null
     * before posting. monitorView is dereferenced here without its own check, and any exception
     * lands in the caller's catch block.
     */
    private static void removeLineType(SocketType type) {
        if (lineTypes.contains(type.name())) {
            lineTypes.remove(type.name());
        }
        monitorView.setLineCounts(lineTypes.size());
    }

    /**
     * Same precondition as removeLineType: it runs on the UI thread inside a caller's try block.
     */
    private static void showTrace(String str) {
        monitorView.setTrace(str);
    }

    /**
     * Only writes a trace line. Here type is free text, not a SocketType, and no count or status
     * changes.
     */
    public static void showReceive(Context ctx, String type) {
        if (!enabled) return;
        if (monitorView == null) return;
        ((Activity) ctx).runOnUiThread(() -> {
            try {
                showTrace(type + "-接收");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Counterpart of removeLineType. A name already present is not added again, so repeated
     * connect reports for one type count once.
     */
    private static void addLineType(SocketType type) {
        if (!lineTypes.contains(type.name())) {
            lineTypes.add(type.name());
        }
        monitorView.setLineCounts(lineTypes.size());
    }
}
