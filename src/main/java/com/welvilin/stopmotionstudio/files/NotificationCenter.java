package com.welvilin.stopmotionstudio.files;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Named notifications inside the app. Observers receive them on the main thread with the payload under
 * the USER_DATA extra; nothing is parcelled, so payloads may hold any object.
 */
public class NotificationCenter {

    private static final Map<Object, List<BroadcastReceiver>> observers = new HashMap<>();

    public static void addObserver(Object observer, Context context, String name, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(name));
        List<BroadcastReceiver> receivers = observers.get(observer);
        if (receivers == null) {
            receivers = new ArrayList<>();
            observers.put(observer, receivers);
        }
        receivers.add(receiver);
    }

    public static void removeObservers(Object observer, Context context) {
        List<BroadcastReceiver> receivers = observers.remove(observer);
        if (receivers != null) {
            for (BroadcastReceiver receiver : receivers) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        }
    }

    /** Removes one receiver. */
    public static void removeObserver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (List<BroadcastReceiver> receivers : observers.values()) {
            receivers.remove(receiver);
        }
    }

    public static void post(Context context, String name) {
        post(context, name, null);
    }

    /** Queued to the main thread, so a sender finishes what it is doing before observers run. */
    public static void post(Context context, String name, Hashtable<String, Object> userData) {
        Intent intent = new Intent(name);
        if (userData != null) {
            intent.putExtra("USER_DATA", userData);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
