/*
 * Holds the plan that EmbeddedOverlayLayoutSpec.compute produces and
 * ValreniaWebOverlayRootLayout.onLayout applies. The plan has four margin rectangles, the WebView
 * rectangle, a flag for the right strip and the WebView's right edge, all in parent-relative
 * pixels.
 */
package com.valrenia.sdk.webview;

final class OverlayLayoutResult {
    final OverlayLayoutRect marginTop;
    final OverlayLayoutRect marginBottom;
    final OverlayLayoutRect marginLeft;
    final OverlayLayoutRect marginRight;
    final OverlayLayoutRect webView;
    /**
     * False when the ratio is below 0.999; marginRight is then empty and the layout hides that
     * strip.
     */
    final boolean rightMarginVisible;
    /**
     * Equals webView.right, the first x coordinate that the WebView does not cover.
     */
    final int webViewRightExclusive;

    OverlayLayoutResult(
            OverlayLayoutRect marginTop,
            OverlayLayoutRect marginBottom,
            OverlayLayoutRect marginLeft,
            OverlayLayoutRect marginRight,
            OverlayLayoutRect webView,
            boolean rightMarginVisible,
            int webViewRightExclusive) {
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.webView = webView;
        this.rightMarginVisible = rightMarginVisible;
        this.webViewRightExclusive = webViewRightExclusive;
    }
}
