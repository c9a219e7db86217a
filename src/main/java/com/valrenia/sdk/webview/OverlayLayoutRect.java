/*
 * Holds the four edges of an overlay area. Because right and bottom are exclusive, the width is
 * right minus left: (10, 0, 110, 50) is 100 wide and 50 high.
 */
package com.valrenia.sdk.webview;

/**
 * Immutable rectangle in the overlay's coordinates. right and bottom are exclusive.
 */
final class OverlayLayoutRect {
    final int left;
    final int top;
    final int right;
    final int bottom;

    OverlayLayoutRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Builds a new zero-width, zero-height rectangle at the origin on every call.
     */
    static OverlayLayoutRect empty() {
        return new OverlayLayoutRect(0, 0, 0, 0);
    }
}
