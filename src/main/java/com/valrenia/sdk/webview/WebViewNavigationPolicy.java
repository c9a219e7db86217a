/*
 * Decides which navigations the WebView client swallows: only urls whose parsed scheme is
 * uniwebview, in any letter case. Null, empty and unparseable urls fall through to normal loading.
 */
package com.valrenia.sdk.webview;

import java.net.URI;
import java.net.URISyntaxException;

final class WebViewNavigationPolicy {
    private static final String UNIWEBVIEW_SCHEME = "uniwebview";

    private WebViewNavigationPolicy() {}

    static boolean shouldConsumeNavigation(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return UNIWEBVIEW_SCHEME.equalsIgnoreCase(scheme);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }
}
