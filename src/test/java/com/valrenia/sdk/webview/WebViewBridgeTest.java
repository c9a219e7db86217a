/*
 * Tests WebViewBridge's overlay inside a UnityPlayerActivity, playing only the browser engine's
 * side. @Before calls init. openUrl attaches a ValreniaWebOverlayRootLayout holding a WebView to
 * the content view. Page finished injects the bridge script, and the page's postMessage reaches
 * Unity as form-encoded events. The tests capture what Unity would receive by redirecting
 * System.out and keeping lines with the SENT prefix. Bridge calls post their work to the main
 * looper, so each is followed by idle() before anything is checked. HOST is static, so @After
 * disposes it to keep tests independent.
 */
package com.valrenia.sdk.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the browser engine's part only: page finished, the page's postMessage, load errors and
 * the file chooser. Unity's messages are read from what the UnityPlayer stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    private static final String PAGE = "https://example.org/board";
    /**
     * The prefix includes the object and method names passed to init; events() strips it, leaving
     * only the event=... payload.
     */
    private static final String SENT = "UnitySendMessage WebPanel.OnWebEvent: ";

    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Activity activity;

    @Before
    public void initAsUnityDoes() {
        // autoflush is on, so each printed line is in the buffer before events() reads it.
        System.setOut(new PrintStream(printed, true));
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertTrue(WebViewBridge.init(activity, "WebPanel", "OnWebEvent"));
    }

    /** The bridge's host is static: each test leaves it disposed for the next. */
    @After
    public void disposeSharedHost() {
        // dispose is followed by idle() so the disposal has actually run before the next test's
        // init; standard output is restored last.
        WebViewBridge.dispose();
        idle();
        System.setOut(originalOut);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> events() {
        List<String> events = new ArrayList<String>();
        // Each event arrives as one printed line, so splitting on newlines and filtering by prefix
        // yields the events in send order.
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith(SENT)) {
                events.add(line.substring(SENT.length()));
            }
        }
        return events;
    }

    private String lastEvent() {
        List<String> events = events();
        // Returns null when nothing has been sent yet.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private ValreniaWebOverlayRootLayout overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only direct children of the content view are searched; this returns null once close
            // has removed the overlay.
            if (content.getChildAt(i) instanceof ValreniaWebOverlayRootLayout) {
                return (ValreniaWebOverlayRootLayout) content.getChildAt(i);
            }
        }
        return null;
    }

    private WebView webView() {
        ViewGroup root = overlay();
        // The root != null test in the loop condition makes this return null when there is no
        // overlay, instead of failing.
        for (int i = 0; root != null && i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) {
                return (WebView) root.getChildAt(i);
            }
        }
        return null;
    }

    private WebView openPage() {
        WebViewBridge.openUrl(PAGE);
        idle();
        return webView();
    }

    private static void pageFinished(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
    }

    private static void postFromPage(WebView webView, String data) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("ValreniaWebView");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // setAccessible is needed because the injected object's class may not be public; the idle
        // afterwards lets the bridge's forwarding to Unity run.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, data);
        idle();
    }

    private static WebResourceRequest mainFrameRequest(final String url) {
        // A minimal main-frame GET request with a user gesture, used both to report an HTTP error
        // and to ask whether a navigation is intercepted.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void openedPageTalksToUnityOnceItHasFinished() throws Exception {
        // init's setup is still queued on the main looper, so no WebView exists until openPage
        // idles.
        assertNull("openUrl before init completes waits in the queue", webView());
        WebView webView = openPage();

        assertNotNull(webView);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        pageFinished(webView);
        // Page finished must evaluate exactly the script from WebViewBridgeScript.build() and send
        // a non-external diagnostics event.
        assertEquals(WebViewBridgeScript.build(), shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(lastEvent().startsWith("event=diagnostics&category=non-external"));

        postFromPage(webView, "init");
        // The page URL is form-encoded in the event: ':' becomes %3A and each '/' becomes %2F.
        assertTrue(events().contains("event=init&url=https%3A%2F%2Fexample.org%2Fboard"));
        postFromPage(webView, "score 10");
        // A space in the page's data is encoded as '+', so "score 10" arrives as data=score+10.
        assertEquals("event=message&data=score+10", lastEvent());
    }

    /** The game thread holds the host while init's posted work runs: its command must still run. */
    @Test
    public void openUrlFromTheGameThreadDuringInitIsNotLost() throws Exception {
        // HOST is read by reflection so the game thread can lock the same monitor the bridge
        // synchronizes on.
        Field hostField = WebViewBridge.class.getDeclaredField("HOST");
        hostField.setAccessible(true);
        final Object host = hostField.get(null);
        final CountDownLatch holding = new CountDownLatch(1);
        final boolean[] initializedMeanwhile = new boolean[1];
        Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                // While the game thread holds the monitor, init's posted work that idle() runs on
                // the test thread must wait. So isInitialized is still false, and the openUrl
                // issued here has to be queued and still run after the lock is released.
                synchronized (host) {
                    holding.countDown();
                    try {
                        // The sleep gives idle() on the test thread time to reach the blocked
                        // point before the game thread calls openUrl.
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                    initializedMeanwhile[0] = WebViewBridge.isInitialized();
                    WebViewBridge.openUrl(PAGE);
                }
            }
        });
        game.start();
        // Waiting on the latch guarantees the monitor is held before idle() starts running init's
        // work.
        holding.await();
        idle();
        game.join();

        assertFalse(initializedMeanwhile[0]);
        assertNotNull(webView());
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void pageErrorsAndWrongOrderReachUnity() throws Exception {
        WebView webView = openPage();
        postFromPage(webView, "init");
        // An "init" sent before page finished is reported as an init-invalid-order error, not as
        // an init event.
        assertTrue(lastEvent().startsWith("event=error&code=init-invalid-order"));

        // A 503 response on the main frame must reach Unity as an external diagnostics event
        // carrying httpStatus=503.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, mainFrameRequest(PAGE),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable",
                        Collections.<String, String>emptyMap(), null));
        assertTrue(lastEvent().startsWith("event=diagnostics&category=external"));
        assertTrue(lastEvent().contains("&httpStatus=503&"));
    }

    @Test
    public void onlyUniwebviewNavigationsAreConsumed() {
        WebView webView = openPage();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Only the uniwebview scheme is consumed (true); an https navigation returns false and is
        // left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrameRequest("uniwebview://close")));
        assertFalse(client.shouldOverrideUrlLoading(webView, mainFrameRequest("https://example.org/next")));
    }

    @Test
    public void closeRemovesTheOverlayAndDisposeAllowsANewInit() {
        openPage();
        WebViewBridge.close();
        idle();
        assertNull(overlay());
        // close both removes the overlay and sends the closed event.
        assertEquals("event=closed", lastEvent());

        WebViewBridge.dispose();
        idle();
        assertFalse(WebViewBridge.isInitialized());
        // After dispose, init returns true at once, but isInitialized becomes true only after the
        // posted setup has run on idle.
        assertTrue(WebViewBridge.init(activity, "WebPanel", "OnWebEvent"));
        idle();
        assertTrue(WebViewBridge.isInitialized());
    }

    @Test
    public void widthRatioSplitsTheSafeWidth() {
        openPage();
        ValreniaWebOverlayRootLayout root = overlay();
        // Children 0, 2 and 3 are taken as the top, left and right margin views, so this test
        // depends on the root's child order.
        View marginTop = root.getChildAt(0);
        View marginLeft = root.getChildAt(2);
        View marginRight = root.getChildAt(3);
        int width = root.getWidth();
        // The right inset is measured as the distance from the right margin's left edge to the
        // root's right edge.
        int insetRight = width - marginRight.getLeft();
        assertTrue(width > 0);
        assertEquals(View.VISIBLE, marginRight.getVisibility());

        WebViewBridge.setEmbeddedWidthRatio(0.5f);
        idle();
        // Worked example: with width 1000, the left margin ending at 40 and a right inset of 40,
        // the safe width is 920; a ratio of 0.5 puts the top margin's right edge at 40 + 460 =
        // 500.
        int safeWidth = width - marginLeft.getRight() - insetRight;
        assertEquals(marginLeft.getRight() + Math.round(safeWidth * 0.5f), marginTop.getRight());
        // Below a ratio of 1 the right margin is hidden, leaving the right-hand part of the screen
        // to the game.
        assertEquals(View.GONE, marginRight.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A touch at three quarters of the width falls outside the half-width web area and is not
        // consumed, so it passes through to the game.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.75f, 300f, 0);
        assertFalse(root.dispatchTouchEvent(touch));

        WebViewBridge.setEmbeddedWidthRatio(1.0f);
        idle();
        assertEquals(View.VISIBLE, marginRight.getVisibility());
        // A ratio of 1 shows the right margin again and stretches the top margin across the full
        // width.
        assertEquals(width, marginTop.getRight());
    }

    @Test
    public void executeJsRunsInThePage() {
        WebView webView = openPage();
        WebViewBridge.executeJs("window.scrollTo(0, 0);");
        idle();
        assertEquals("window.scrollTo(0, 0);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void fileChooserHandsTheChosenUrisToThePage() {
        WebView webView = openPage();
        final List<Uri[]> delivered = new ArrayList<Uri[]>();
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                delivered.add(value);
            }
        };
        Uri photo = Uri.parse("content://media/photo/1");
        Uri clip = Uri.parse("content://media/photo/2");

        // onShowFileChooser returns true and starts an ACTION_CHOOSER for a result; a RESULT_OK
        // answer with one data URI delivers an array holding just that URI.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, delivered.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        Intent several = new Intent();
        several.setClipData(new ClipData("files", new String[]{"image/*"}, new ClipData.Item(photo)));
        several.getClipData().addItem(new ClipData.Item(clip));
        // This round feeds the result straight to WebViewBridge.onActivityResult with
        // REQUEST_FILE_CHOOSER; it must report the result as handled and deliver both ClipData
        // URIs in item order.
        assertTrue(WebViewBridge.onActivityResult(activity,
                FileChooserBridgeFragment.REQUEST_FILE_CHOOSER, Activity.RESULT_OK, several));
        assertArrayEquals(new Uri[]{photo, clip}, delivered.get(1));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        WebViewBridge.onActivityResult(activity,
                FileChooserBridgeFragment.REQUEST_FILE_CHOOSER, Activity.RESULT_CANCELED, null);
        // A cancelled chooser with no data still calls the page's callback, with null.
        assertNull(delivered.get(2));
    }

    @Test
    public void zoomRectAndDebugLogAreAcceptedAndChangeNothingElse() {
        WebView webView = openPage();
        int eventsBefore = events().size();
        // setZoom, setRect and the debug-log switch must leave the width ratio at 1, keep the
        // loaded URL, and send no events to Unity.
        WebViewBridge.setZoom(2.0f);
        WebViewBridge.setRect(0, 0, 100, 100);
        WebViewBridge.setDebugLogEnabled(true);
        idle();
        WebViewBridge.setDebugLogEnabled(false);

        assertEquals(1.0f, overlay().getWidthRatio(), 0f);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(eventsBefore, events().size());
    }
}
