/*
 * Computes pixel rectangles inside a parent of the given size for the embedded WebView and the
 * four margin strips. The WebView spans the safe area vertically; horizontally it runs from the
 * left inset over a fraction of the safe width. Below a ratio of 0.999 the layout is split. In
 * that case the top and bottom strips stop at the WebView's right edge and the right strip is
 * empty, which leaves the area to the right uncovered.
 */
package com.valrenia.sdk.webview;

final class EmbeddedOverlayLayoutSpec {
    private EmbeddedOverlayLayoutSpec() {
    }

    static OverlayLayoutResult compute(
            int width,
            int height,
            int insetLeft,
            int insetTop,
            int insetRight,
            int insetBottom,
            float widthRatio) {
        // Insets that add up to more than the size would give a negative extent, so that extent is
        // clamped to zero.
        int safeWidth = width - insetLeft - insetRight;
        int safeHeight = height - insetTop - insetBottom;
        if (safeWidth < 0) {
            safeWidth = 0;
        }
        if (safeHeight < 0) {
            safeHeight = 0;
        }

        float splitRatio = clamp01(widthRatio);
        // Example: width 1000, left inset 40, right inset 60 and ratio 0.5 give a safe width of
        // 900 and a right edge of 40 + round(450) = 490.
        int webViewRight = insetLeft + Math.round(safeWidth * splitRatio);
        // Any ratio of 0.999 or more is treated as full width.
        boolean splitVisible = splitRatio < SPLIT_RATIO_THRESHOLD;

        OverlayLayoutRect marginTop;
        OverlayLayoutRect marginBottom;
        OverlayLayoutRect marginLeft;
        OverlayLayoutRect marginRight;
        if (splitVisible) {
            // Split case: the top and bottom strips span only x 0..webViewRight, over the left
            // margin and the WebView.
            marginTop = new OverlayLayoutRect(0, 0, webViewRight, insetTop);
            marginBottom = new OverlayLayoutRect(0, height - insetBottom, webViewRight, height);
            marginLeft = new OverlayLayoutRect(0, insetTop, insetLeft, height - insetBottom);
            marginRight = OverlayLayoutRect.empty();
        } else {
            marginTop = new OverlayLayoutRect(0, 0, width, insetTop);
            marginBottom = new OverlayLayoutRect(0, height - insetBottom, width, height);
            marginLeft = new OverlayLayoutRect(0, insetTop, insetLeft, height - insetBottom);
            // Full width: the right strip covers the right inset, between the top and bottom
            // strips.
            marginRight = new OverlayLayoutRect(width - insetRight, insetTop, width,
                    height - insetBottom);
        }

        OverlayLayoutRect webView = new OverlayLayoutRect(
                insetLeft,
                insetTop,
                webViewRight,
                insetTop + safeHeight);

        // rightMarginVisible is the inverse of the split flag.
        return new OverlayLayoutResult(
                marginTop,
                marginBottom,
                marginLeft,
                marginRight,
                webView,
                !splitVisible,
                webViewRight);
    }

    private static float clamp01(float v) {
        if (v < 0.0f) {
            return 0.0f;
        }
        if (v > 1.0f) {
            return 1.0f;
        }
        return v;
    }

    private static final float SPLIT_RATIO_THRESHOLD = 0.999f;
}
