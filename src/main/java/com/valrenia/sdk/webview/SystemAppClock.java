/*
 * elapsedRealtime counts milliseconds since boot, including sleep, and does not move with
 * wall-clock changes.
 */
package com.valrenia.sdk.webview;

import android.os.SystemClock;

final class SystemAppClock implements AppClock {
    @Override
    public long nowMs() {
        return SystemClock.elapsedRealtime();
    }
}
