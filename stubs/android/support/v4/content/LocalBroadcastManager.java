/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no registry reachable
 * here serves: only the members that the app calls. It hands each intent to the receivers whose
 * filter matches its action and categories, on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context application) {
        this.application = application;
    }

    /** One manager for each application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            IntentFilter filter = entry.getValue();
            if (filter.hasAction(intent.getAction()) && filter.matchCategories(intent.getCategories()) == null) {
                final BroadcastReceiver receiver = entry.getKey();
                mainHandler.post(() -> {
                    if (isRegistered(receiver)) receiver.onReceive(application, intent);
                });
                matched = true;
            }
        }
        return matched;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return receivers.containsKey(receiver);
    }
}
