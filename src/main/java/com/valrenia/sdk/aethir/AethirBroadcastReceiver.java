/*
 * Receives the broadcast that carries game parameters and exposes the latest value through a
 * static getter. Every instance forwards to one static AethirReceiverDelegate, so getGameParas
 * returns whatever any instance last stored. registerRuntimeReceiver adds at most one runtime
 * registration per process, guarded by a lock and a flag, on the application context. On Android
 * 13 and later it goes through a reflective call that passes the exported flag.
 */
package com.valrenia.sdk.aethir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.Method;

public class AethirBroadcastReceiver extends BroadcastReceiver {
    private static final AethirReceiverDelegate DELEGATE = new AethirReceiverDelegate();

    private static final Object LOCK = new Object();
    /**
     * Kept in a static field so the registered instance stays referenced for the life of the
     * process.
     */
    private static BroadcastReceiver sRuntimeReceiver;
    private static boolean sRuntimeRegistered;

    public static String getGameParas() {
        return DELEGATE.getGameParas();
    }

    public static void registerRuntimeReceiver(Context context) {
        if (context == null) {
            return;
        }

        // Using the application context ties the registration to the process rather than to the
        // calling activity, which may finish right away.
        final Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            // Any later call, from any thread, returns here, so repeated launches of the activity
            // never register a duplicate receiver.
            if (sRuntimeRegistered) {
                return;
            }

            final IntentFilter filter = new IntentFilter(AethirReceiverDelegate.TARGET_ACTION);
            final BroadcastReceiver receiver = new AethirBroadcastReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiverCompat(appContext, receiver, filter);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
            sRuntimeReceiver = receiver;
            sRuntimeRegistered = true;
        }
    }

    // Calls the flags overload reflectively so the receiver can be registered as exported,
    // falling back to the plain overload if it is not available.
    private static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        try {
            final Method registerReceiver = Context.class.getMethod(
                    "registerReceiver",
                    BroadcastReceiver.class,
                    IntentFilter.class,
                    Integer.TYPE);
            registerReceiver.invoke(context, receiver, filter, Context.RECEIVER_EXPORTED);
        } catch (ReflectiveOperationException ignored) {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Action filtering is left to the delegate, and a missing GameParas extra arrives there as
        // null.
        DELEGATE.onReceive(intent.getAction(), intent.getStringExtra("GameParas"));
    }
}
