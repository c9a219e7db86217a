/*
 * Drives each SDK entry point once, in turn, from a single UnityPlayerActivity built by
 * Robolectric, and prints every result instead of asserting it. The order is: the storage and info
 * calls of ValreniaSdkAndroidBridge, the deep link, the cloud-gaming broadcast, the browser
 * launcher, and last the web overlay from open to close. All steps share the game activity. Each
 * launch is read from its shadow with getNextStartedActivity right after the step that caused it.
 * The main looper must be idled after broadcasts and WebViewBridge calls, because their work only
 * runs once the posted tasks are drained.
 */
package com.valrenia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;
import com.valrenia.sdk.aethir.Aethir;
import com.valrenia.sdk.aethir.AethirBroadcastReceiver;
import com.valrenia.sdk.android.ValreniaSdkAndroidBridge;
import com.valrenia.sdk.browser.CustomTabsBrowserLauncher;
import com.valrenia.sdk.deeplink.DeepLinkActivity;
import com.valrenia.sdk.deeplink.DeepLinkStore;
import com.valrenia.sdk.webview.WebViewBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Plays Unity's part against the SDK under Robolectric, which stands for Android: the calls that
 * the game's C# makes, and the browser engine's part for the web overlay. Asserts nothing; it
 * prints each result beside the UnitySendMessage lines of the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void playUnitysPart() throws Exception {
        // setup() runs create, start and resume, so the activity has the content view that the web
        // overlay is later attached to.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        show("device id", ValreniaSdkAndroidBridge.getOrCreateDeviceId(game));
        ValreniaSdkAndroidBridge.writeStoredValue(game, "lastStage", "3-2");
        show("stored value lastStage", ValreniaSdkAndroidBridge.readStoredValue(game, "lastStage"));
        // The message is saved before getPendingMessages is read, so the printed JSON holds msg-1
        // with retry count 0.
        ValreniaSdkAndroidBridge.savePendingMessage(game, "msg-1", "purchase", 0, "stage=3", "{\"gold\":120}");
        show("pending messages", ValreniaSdkAndroidBridge.getPendingMessages(game));
        show("system info", ValreniaSdkAndroidBridge.getSystemInfoSnapshot(game));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.zensatix.projectsin.erolab://event?id=7"));
        Robolectric.buildActivity(DeepLinkActivity.class, link).create();
        // The intent is read through the game's shadow even though DeepLinkActivity started it;
        // each getNextStartedActivity call pops one intent, so every show prints only what the
        // step just before it launched.
        show("deep link started", shadowOf(game).getNextStartedActivity());
        show("deep link consumed", DeepLinkStore.consume(game));

        Robolectric.buildActivity(Aethir.class).create();
        show("cloud gaming started", shadowOf(game).getNextStartedActivity());
        game.sendBroadcast(new Intent("android.intent.action.CLOUD_GAMING_STARTED")
                .putExtra("GameParas", "session=42&region=eu"));
        // The receiver runs on the main looper, so without idling here getGameParas would still
        // print its earlier value.
        idle();
        show("cloud gaming GameParas", AethirBroadcastReceiver.getGameParas());

        CustomTabsBrowserLauncher.openUrl(game, "https://example.org/notice");
        show("browser started", shadowOf(game).getNextStartedActivity());

        WebViewBridge.init(game, "WebPanel", "OnWebEvent");
        WebViewBridge.openUrl("https://example.org/board");
        // openUrl posts its work to the main looper, and the WebView exists in the view tree only
        // after this idle.
        idle();
        WebView webView = findWebView(game.findViewById(android.R.id.content));
        show("web overlay loaded", shadowOf(webView).getLastLoadedUrl());
        // The engine's part: the page finishes loading, then posts through the bridge.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.org/board");
        // The page-side sequence keeps the order the bridge requires: page finished first, then
        // "init", then ordinary messages; an "init" sent before page finished is reported as an
        // error instead.
        Object page = shadowOf(webView).getJavascriptInterface("ValreniaWebView");
        Method postMessage = page.getClass().getMethod("postMessage", String.class);
        // setAccessible lets the reflective call reach postMessage even when the injected object's
        // class is not public.
        postMessage.setAccessible(true);
        postMessage.invoke(page, "init");
        postMessage.invoke(page, "hello from the page");
        WebViewBridge.close();
        idle();
        // After close and an idle, the overlay is gone from the content view, so this line is
        // expected to print false.
        show("web overlay shown", findWebView(game.findViewById(android.R.id.content)) != null);
    }

    private static void show(String what, Object result) {
        System.out.println(what + ": " + result);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first WebView found under the view, or null when the
     * subtree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
