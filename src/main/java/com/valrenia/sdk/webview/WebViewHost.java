/*
 * Hosts a single overlay WebView on top of a Unity activity and reports its lifecycle to Unity
 * through WebViewEventDispatcher. init stores the activity and dispatcher, then, on the main
 * thread, marks the host initialized and flushes commands issued before that point. Every later
 * command goes through runWhenReady, which posts it to the main looper or queues it. openUrl
 * lazily builds the overlay and WebView, resets the per-load diagnostics and loads the page. The
 * page's bridge script posts back through UnityBridgeJs, and its "init" message is checked against
 * onPageFinished timing before Unity is told the page is ready.
 */
package com.valrenia.sdk.webview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewCompat;

import java.util.Collections;

final class WebViewHost {
    private static final String TAG = "ValreniaWebView";

    /**
     * All view work is posted here, so WebView and layout calls run on the main thread whatever
     * thread the caller is on.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final AppClock clock;
    private final WebViewStateMachine stateMachine = new WebViewStateMachine();
    /**
     * Judges from the page-loaded and init timestamps whether an init message arrived after
     * onPageFinished.
     */
    private final PageLoadInitGate initGate = new PageLoadInitGate();
    /**
     * Holds commands issued before the main-thread init callback runs. That callback flushes it,
     * and dispose clears it.
     */
    private final PendingWebViewCommandQueue pendingCommands = new PendingWebViewCommandQueue();

    /**
     * activity and dispatcher are set together in init. Every public command returns early while
     * either is null, so calls made before init are neither run nor queued.
     */
    private Activity activity;
    private ValreniaWebOverlayRootLayout overlayRoot;
    private WebView webView;
    private WebViewEventDispatcher dispatcher;

    private boolean initialized;
    private boolean initReceived;
    private boolean debugLogEnabled;
    /**
     * The last requested zoom, reapplied to each newly created WebView.
     */
    private float pendingZoom;
    /**
     * Clamped to 0..1 by setEmbeddedWidthRatio and kept so that a WebView created later gets the
     * newest ratio.
     */
    private float latestEmbeddedWidthRatio = 1.0f;

    /**
     * Reset to 0 on each openUrl. The main-frame error callbacks copy these into diagnostics.
     */
    private int lastWebViewErrorCode;
    private int lastHttpStatus;
    private boolean bridgeFeatureSupported;
    /**
     * Decided again for each created WebView by configureBridgeInstallation. Until then it holds
     * the page-finished fallback.
     */
    private WebViewFeatureSupport.BridgeInstallMode bridgeInstallMode =
        WebViewFeatureSupport.BridgeInstallMode.PAGE_FINISHED_FALLBACK;
    /**
     * Replaced with a fresh instance on every openUrl, so its timestamps and error fields describe
     * only the latest load.
     */
    private WebViewDiagnostics diagnostics = new WebViewDiagnostics();

    WebViewHost(AppClock clock) {
        this.clock = clock;
    }

    /**
     * Returns true as soon as the call is accepted, although initialization completes later on the
     * main thread. Once initialized, repeat calls return true without replacing the activity or
     * dispatcher. A null argument returns false.
     */
    synchronized boolean init(Activity activity, String unityObject, String callbackMethod) {
        if (initialized) {
            return true;
        }
        if (activity == null || unityObject == null || callbackMethod == null) {
            return false;
        }
        this.activity = activity;
        this.dispatcher = new WebViewEventDispatcher(unityObject, callbackMethod);
        // initialized only turns true inside this posted runnable, so commands issued before it
        // runs are queued instead of posted.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                stateMachine.onInitialized();
                diagnostics.nativeReadyTs = clock.nowMs();
                synchronized (WebViewHost.this) {
                    initialized = true;
                }
                FileChooserBridgeFragment.ensureAttached(activity);
                pendingCommands.flush();
            }
        });
        return true;
    }

    synchronized boolean isInitialized() {
        return initialized;
    }

    void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    void openUrl(final String url) {
        if (activity == null || dispatcher == null) {
            return;
        }
        // Captured on the caller's thread, so diagnostics report whether this open had to wait in
        // the pending queue.
        final boolean buffered = !isInitialized();
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                try {
                    // Creating the views first guarantees webView and overlayRoot are non-null for
                    // the rest of the block. Any runtime failure in here is reported to Unity as
                    // an open-url-failed error.
                    ensureWebViewCreated();
                    diagnostics = new WebViewDiagnostics();
                    diagnostics.commandBuffered = buffered;
                    // A null url is recorded as an empty string and loads about:blank.
                    diagnostics.url = url == null ? "" : url;
                    diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
                    diagnostics.bridgeFeatureSupported = bridgeFeatureSupported;
                    diagnostics.nativeReadyTs = clock.nowMs();
                    initReceived = false;
                    lastWebViewErrorCode = 0;
                    lastHttpStatus = 0;
                    stateMachine.onOpenRequested();
                    webView.setVisibility(View.VISIBLE);
                    overlayRoot.setVisibility(View.VISIBLE);
                    webView.loadUrl(url == null ? "about:blank" : url);
                } catch (RuntimeException ex) {
                    Log.e(TAG, "openUrl failed", ex);
                    dispatcher.dispatchError(
                        "open-url-failed",
                        ex.getMessage() == null ? "openUrl failed" : ex.getMessage());
                }
            }
        });
    }

    void close() {
        if (activity == null || dispatcher == null) {
            return;
        }
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no WebView exists, either never created or already destroyed
                // by an earlier close, so the closed event is not sent for a view that is gone.
                if (webView == null) {
                    return;
                }
                webView.setVisibility(View.GONE);
                overlayRoot.setVisibility(View.GONE);
                stateMachine.onClosed();
                // Unity is notified before teardown. Because the fields are nulled afterwards, the
                // next openUrl builds a fresh WebView and overlay.
                dispatcher.dispatchClosed();
                destroyWebView();
            }
        });
    }

    synchronized void dispose() {
        if (activity == null || dispatcher == null) {
            return;
        }
        // Before the main-thread init callback has run, only the queued commands are dropped.
        if (!initialized) {
            pendingCommands.clear();
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                pendingCommands.clear();
                destroyWebView();
                stateMachine.onDisposed();
                synchronized (WebViewHost.this) {
                    // Resetting the flag makes later commands queue again, and lets init run its
                    // full path on a later call.
                    initialized = false;
                }
            }
        });
    }

    void setRect(int x, int y, int w, int h) {
        if (activity == null || dispatcher == null) {
            return;
        }
        // Position and size are never applied here: the overlay layout comes from the width ratio.
        // The arguments are only logged, and only when debug logging is on.
        if (debugLogEnabled) {
            Log.d(
                TAG,
                "[setRect] ignored on Android (layout uses setEmbeddedWidthRatio only) x="
                    + x + " y=" + y + " w=" + w + " h=" + h);
        }
    }

    void setEmbeddedWidthRatio(float ratio) {
        if (activity == null || dispatcher == null) {
            return;
        }
        // For example, 1.5 becomes 1 and -0.2 becomes 0.
        if (ratio < 0f) {
            ratio = 0f;
        } else if (ratio > 1f) {
            ratio = 1f;
        }
        // The runnable reads this field rather than the argument, so when several calls are
        // queued, each one applies the newest ratio.
        latestEmbeddedWidthRatio = ratio;
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Null until openUrl builds the overlay. ensureWebViewCreated applies the stored
                // ratio at that point.
                if (overlayRoot != null) {
                    overlayRoot.setWidthRatio(latestEmbeddedWidthRatio);
                }
            }
        });
    }

    void setZoom(final float zoom) {
        if (activity == null || dispatcher == null) {
            return;
        }
        // Stored so applyPendingPresentationState can apply it to a WebView created later.
        pendingZoom = zoom;
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    return;
                }
                int initialScalePercent = WebViewZoomPolicy.toInitialScalePercent(zoom);
                // A non-positive percent leaves the WebView's default scale untouched.
                if (initialScalePercent > 0) {
                    webView.setInitialScale(initialScalePercent);
                }
            }
        });
    }

    void executeJs(final String script) {
        if (activity == null || dispatcher == null) {
            return;
        }
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Scripts sent before any page is opened, or after close, are dropped rather than
                // kept.
                if (webView == null) {
                    return;
                }
                // A null script becomes an empty one, and the result is discarded because no
                // callback is passed.
                webView.evaluateJavascript(script == null ? "" : script, null);
            }
        });
    }

    /**
     * Builds the overlay root and WebView once per open-close cycle. Both start hidden, and
     * openUrl makes them visible after resetting diagnostics.
     */
    private void ensureWebViewCreated() {
        if (webView != null) {
            return;
        }
        overlayRoot = new ValreniaWebOverlayRootLayout(activity);
        overlayRoot.setVisibility(View.GONE);
        FrameLayout.LayoutParams rootLp =
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        webView = new WebView(activity);
        webView.setVisibility(View.GONE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Exposes postMessage to page JavaScript under this name. destroyWebView removes it by the
        // same name.
        webView.addJavascriptInterface(new UnityBridgeJs(), "ValreniaWebView");
        // Runs before any load, so a document-start script is registered ahead of the first page.
        // Without one, onPageFinished injects the bridge instead.
        configureBridgeInstallation(webView);
        webView.setWebViewClient(new BridgeWebViewClient());
        webView.setWebChromeClient(new BridgeWebChromeClient());
        FileChooserBridgeFragment.ensureAttached(activity);
        overlayRoot.setEmbeddedWebView(webView);
        FrameLayout.LayoutParams webLp =
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        overlayRoot.addView(webView, webLp);
        final ValreniaWebOverlayRootLayout root = overlayRoot;
        // Passes system insets to the overlay as safe-area values. A null insets object resets
        // them to zero.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                if (insets == null) {
                    root.updateSafeInsets(0, 0, 0, 0);
                    return null;
                }
                applySafeInsets(root, insets);
                return insets;
            }
        });
        activity.addContentView(root, rootLp);
        // Asks for a fresh insets pass so the new listener gets current values without waiting for
        // the next system change.
        root.requestApplyInsets();
        // Applies a width ratio or zoom that was set while no WebView existed.
        applyPendingPresentationState();
    }

    private void applyPendingPresentationState() {
        if (overlayRoot != null) {
            overlayRoot.setWidthRatio(latestEmbeddedWidthRatio);
        }
        if (webView != null) {
            int initialScalePercent = WebViewZoomPolicy.toInitialScalePercent(pendingZoom);
            if (initialScalePercent > 0) {
                webView.setInitialScale(initialScalePercent);
            }
        }
    }

    private void destroyWebView() {
        // Any pending file chooser request is cancelled before the WebView it belongs to is
        // destroyed.
        FileChooserBridgeFragment.cancelPendingIfAny(activity);
        if (webView != null) {
            webView.removeJavascriptInterface("ValreniaWebView");
            webView.stopLoading();
            webView.destroy();
            // Nulling the fields lets ensureWebViewCreated rebuild the views and lets the other
            // commands detect that the views are gone.
            webView = null;
        }
        if (overlayRoot != null) {
            overlayRoot.setOnApplyWindowInsetsListener(null);
            ViewGroup parent = (ViewGroup) overlayRoot.getParent();
            if (parent != null) {
                parent.removeView(overlayRoot);
            }
            overlayRoot = null;
        }
    }

    private static void applySafeInsets(ValreniaWebOverlayRootLayout root, WindowInsets insets) {
        // API 30 and later read system bar insets by type. Older versions use the deprecated
        // per-side getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            root.updateSafeInsets(bars.left, bars.top, bars.right, bars.bottom);
            return;
        }
        applyLegacySafeInsets(root, insets);
    }

    @SuppressWarnings("deprecation")
    private static void applyLegacySafeInsets(ValreniaWebOverlayRootLayout root, WindowInsets insets) {
        root.updateSafeInsets(
            insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
    }

    /**
     * Page JavaScript calls postMessage on a WebView background thread, not on the main thread.
     */
    private final class UnityBridgeJs {
        @JavascriptInterface
        public void postMessage(final String data) {
            // Null messages are ignored.
            if (data == null) {
                return;
            }

            if (debugLogEnabled) {
                Log.d(TAG, "Received bridge message: " + data);
            }

            // Runs on the UI thread, which also writes the diagnostics and the state machine.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The literal "init" message is reserved as the page's readiness signal. Any
                    // other text is forwarded to Unity unchanged as a message event.
                    if ("init".equals(data)) {
                        initReceived = true;
                        diagnostics.initTs = clock.nowMs();
                        // For example, pageLoadedTs 1000 and initTs 1250 give 250 ms.
                        diagnostics.elapsedMsFromPageLoaded = diagnostics.initTs - diagnostics.pageLoadedTs;

                        // A rejected init still emits diagnostics, but it leaves the state machine
                        // loading and sends init-invalid-order instead of init.
                        if (!initGate.isInitOnTime(diagnostics.pageLoadedTs, diagnostics.initTs)) {
                            emitDiagnostics("non-external");
                            dispatcher.dispatchError("init-invalid-order", "init was received before onPageFinished");
                            return;
                        }

                        stateMachine.onInitMessage();
                        // Unity receives the url recorded for this load, which onPageFinished may
                        // have replaced with the finished page's url.
                        dispatcher.dispatchInit(diagnostics.url);
                        emitDiagnostics("non-external");
                        return;
                    }

                    dispatcher.dispatchMessage(data);
                }
            });
        }
    }

    private final class BridgeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean consume = WebViewNavigationPolicy.shouldConsumeNavigation(url);
            if (consume && debugLogEnabled) {
                Log.d(TAG, "Consumed custom scheme navigation: " + url);
            }
            return consume;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback form. A null request or url becomes null, which the policy never
            // consumes.
            String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
            boolean consume = WebViewNavigationPolicy.shouldConsumeNavigation(url);
            if (consume && debugLogEnabled) {
                Log.d(TAG, "Consumed custom scheme navigation: " + url);
            }
            return consume;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Keeps the previous url when the callback passes null.
            diagnostics.url = url == null ? diagnostics.url : url;
            diagnostics.pageLoadedTs = clock.nowMs();
            diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
            diagnostics.bridgeFeatureSupported = bridgeFeatureSupported;
            // Only the fallback mode injects the bridge here, once per finished page. In
            // document-start mode the script was registered at creation, and no diagnostics are
            // emitted at this point.
            if (bridgeInstallMode == WebViewFeatureSupport.BridgeInstallMode.PAGE_FINISHED_FALLBACK) {
                view.evaluateJavascript(WebViewBridgeScript.build(), null);
                emitDiagnostics("non-external");
            }

            if (debugLogEnabled) {
                Log.d(TAG, "onPageFinished: " + url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource and subframe failures are ignored. Main-frame load errors are always
            // reported as external.
            if (request == null || !request.isForMainFrame() || error == null) {
                return;
            }
            lastWebViewErrorCode = error.getErrorCode();
            diagnostics.webViewErrorCode = lastWebViewErrorCode;
            emitDiagnostics("external");
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request == null || !request.isForMainFrame() || response == null) {
                return;
            }

            lastHttpStatus = response.getStatusCode();
            diagnostics.httpStatus = lastHttpStatus;
            // For example, status 503 is classed as external and 404 as non-external.
            diagnostics.category = lastHttpStatus >= 500 && lastHttpStatus <= 599 ? "external" : "non-external";
            emitDiagnostics(diagnostics.category);
        }
    }

    private final class BridgeWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // Without an activity or an attached fragment, the request is answered with null and
            // false is returned. Otherwise the fragment's answer is returned.
            Activity host = activity;
            if (host == null || filePathCallback == null) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                return false;
            }
            FileChooserBridgeFragment fragment = FileChooserBridgeFragment.ensureAttached(host);
            if (fragment == null) {
                filePathCallback.onReceiveValue(null);
                return false;
            }
            return fragment.offerFileChooser(filePathCallback, fileChooserParams);
        }
    }

    private void emitDiagnostics(String category) {
        // Overwrites the category on the shared diagnostics object, so it keeps that value until
        // the next emit or openUrl.
        diagnostics.category = category;
        dispatcher.dispatchDiagnostics(diagnostics);
    }

    /**
     * Probes feature support, then registers the bridge script to run at document start for every
     * origin ("*"). If registration throws, the host falls back to page-finished injection. In
     * every case diagnostics end up with the mode actually in effect.
     */
    private void configureBridgeInstallation(WebView webView) {
        bridgeFeatureSupported = WebViewFeatureSupport.isDocumentStartScriptSupported();
        bridgeInstallMode = WebViewFeatureSupport.resolveBridgeInstallMode(bridgeFeatureSupported);
        if (!bridgeFeatureSupported) {
            diagnostics.bridgeFeatureSupported = false;
            diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
            return;
        }

        try {
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                WebViewBridgeScript.build(),
                Collections.singleton("*"));
            diagnostics.bridgeFeatureSupported = true;
            diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
        } catch (RuntimeException | LinkageError ex) {
            bridgeFeatureSupported = false;
            bridgeInstallMode = WebViewFeatureSupport.BridgeInstallMode.PAGE_FINISHED_FALLBACK;
            diagnostics.bridgeFeatureSupported = false;
            diagnostics.bridgeInstallMode = bridgeInstallMode.wireValue();
            Log.w(TAG, "Document-start bridge install unavailable: " + ex.getMessage());
        }
    }

    /**
     * Synchronized with init's write of the flag, so a command is either posted directly or queued
     * before the init runnable sets the flag and flushes. Queued commands mark the current
     * diagnostics as buffered.
     */
    private synchronized void runWhenReady(Runnable command) {
        if (initialized) {
            uiHandler.post(command);
            return;
        }
        diagnostics.commandBuffered = true;
        pendingCommands.enqueue(command);
    }
}
