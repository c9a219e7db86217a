/*
 * Turns web view events into string payloads with WebViewEventCodec and delivers each one to a
 * Unity game object by calling UnitySendMessage through reflection, so this class loads even when
 * no Unity player class is present. Every public method funnels into dispatch, which logs the
 * payload and then swallows and logs any delivery failure.
 */
package com.valrenia.sdk.webview;

import android.util.Log;

import java.lang.reflect.Method;

final class WebViewEventDispatcher {
    private static final String TAG = "ValreniaWebView";

    /**
     * The target game object name and method name, passed as the first two UnitySendMessage
     * arguments and fixed for the dispatcher's lifetime.
     */
    private final String unityObject;
    private final String callbackMethod;

    WebViewEventDispatcher(String unityObject, String callbackMethod) {
        this.unityObject = unityObject;
        this.callbackMethod = callbackMethod;
    }

    void dispatchInit(String url) {
        dispatch(WebViewEventCodec.init(url));
    }

    void dispatchMessage(String data) {
        dispatch(WebViewEventCodec.message(data));
    }

    void dispatchClosed() {
        dispatch(WebViewEventCodec.closed());
    }

    void dispatchError(String type, String message) {
        dispatch(WebViewEventCodec.error(type, message));
    }

    void dispatchDiagnostics(WebViewDiagnostics diagnostics) {
        String payload = WebViewEventCodec.diagnostics(diagnostics);
        // Diagnostics are also logged at info level, on top of the debug log in dispatch.
        Log.i(TAG, payload);
        dispatch(payload);
    }

    private void dispatch(String payload) {
        Log.d(TAG, payload);
        try {
            // The class and method are looked up on every dispatch. A missing class or a failing
            // invoke is caught below, so callers never see an exception.
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(null, unityObject, callbackMethod, payload);
        } catch (Exception ex) {
            Log.e(TAG, "UnitySendMessage failed: " + ex.getMessage());
        }
    }
}
