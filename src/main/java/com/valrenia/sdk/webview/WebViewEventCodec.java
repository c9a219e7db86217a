/*
 * Formats events as form-encoded strings, with the event name first. String fields are URL-encoded
 * as UTF-8, and null becomes empty. Numbers and booleans are appended in Java's default text form.
 */
package com.valrenia.sdk.webview;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class WebViewEventCodec {
    private WebViewEventCodec() {
    }

    static String init(String url) {
        return "event=init&url=" + encode(url);
    }

    static String message(String data) {
        return "event=message&data=" + encode(data);
    }

    static String error(String code, String message) {
        return "event=error&code=" + encode(code) + "&message=" + encode(message);
    }

    /**
     * Example: default fields with httpStatus 404 give a string containing
     * errorCode=0&httpStatus=404&bridgeFeatureSupported=false, and it ends with
     * elapsedMsFromPageLoaded=-1.
     */
    static String diagnostics(WebViewDiagnostics diagnostics) {
        return "event=diagnostics"
                + "&category=" + encode(diagnostics.category)
                + "&url=" + encode(diagnostics.url)
                + "&bridgeInstallMode=" + encode(diagnostics.bridgeInstallMode)
                + "&errorCode=" + diagnostics.webViewErrorCode
                + "&httpStatus=" + diagnostics.httpStatus
                + "&bridgeFeatureSupported=" + diagnostics.bridgeFeatureSupported
                + "&commandBuffered=" + diagnostics.commandBuffered
                + "&pageLoadedTs=" + diagnostics.pageLoadedTs
                + "&initTs=" + diagnostics.initTs
                + "&nativeReadyTs=" + diagnostics.nativeReadyTs
                + "&elapsedMsFromPageLoaded=" + diagnostics.elapsedMsFromPageLoaded;
    }

    static String closed() {
        return "event=closed";
    }

    private static String encode(String value) {
        try {
            // URLEncoder turns spaces into plus signs and escapes & and =, so a value cannot split
            // into extra fields; for example, "a b&c" becomes a+b%26c.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
