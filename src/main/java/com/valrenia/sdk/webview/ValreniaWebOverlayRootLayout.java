/*
 * Root container that places the embedded WebView and four colored margin views over the safe
 * insets. On each layout pass it uses the plan from EmbeddedOverlayLayoutSpec. Insets and the
 * width ratio are stored here, and each change requests a new layout. The WebView is only
 * positioned here; this class never adds it as a child. While the layout is split, touches to the
 * right of the WebView are not consumed, so the hierarchy can give them to views beneath the
 * overlay.
 */
package com.valrenia.sdk.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

final class ValreniaWebOverlayRootLayout extends FrameLayout {
    private static final int MARGIN_FILL = Color.rgb(29, 38, 48);

    private final View marginTop;
    private final View marginBottom;
    private final View marginLeft;
    private final View marginRight;
    private WebView embeddedWebView;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    /**
     * Starts at full width, so there is no split until setWidthRatio lowers it.
     */
    private float widthRatio = 1f;

    ValreniaWebOverlayRootLayout(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        this.marginTop = new View(context);
        this.marginBottom = new View(context);
        this.marginLeft = new View(context);
        this.marginRight = new View(context);
        for (View marginView : new View[]{marginTop, marginBottom, marginLeft, marginRight}) {
            marginView.setBackgroundColor(MARGIN_FILL);
            // Clickable margin views consume touches on the strips, so those touches do not reach
            // whatever lies beneath.
            marginView.setClickable(true);
            // Zero-size params: the real bounds come from onLayout, which calls layout on each
            // child directly.
            addView(marginView, new FrameLayout.LayoutParams(0, 0));
        }
    }

    void setEmbeddedWebView(WebView webView) {
        this.embeddedWebView = webView;
    }

    void updateSafeInsets(int left, int top, int right, int bottom) {
        this.insetLeft = left;
        this.insetTop = top;
        this.insetRight = right;
        this.insetBottom = bottom;
        // Insets are stored unclamped; EmbeddedOverlayLayoutSpec clamps the safe area they
        // produce.
        requestLayout();
    }

    void setWidthRatio(float ratio) {
        if (ratio < 0f) {
            ratio = 0f;
        } else if (ratio > 1f) {
            ratio = 1f;
        }
        // The clamped value is compared, so repeated or out-of-range calls that change nothing
        // skip the relayout.
        if (widthRatio != ratio) {
            widthRatio = ratio;
            requestLayout();
        }
    }

    float getWidthRatio() {
        return widthRatio;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Width and height are taken relative to this view, so every rectangle in the plan uses
        // this view's coordinates.
        OverlayLayoutResult plan = EmbeddedOverlayLayoutSpec.compute(
                right - left,
                bottom - top,
                insetLeft,
                insetTop,
                insetRight,
                insetBottom,
                widthRatio);

        layoutView(marginTop, plan.marginTop);
        layoutView(marginBottom, plan.marginBottom);
        layoutView(marginLeft, plan.marginLeft);

        // In the split case the right strip is hidden and keeps its last bounds, because
        // layoutView is not called for it.
        if (plan.rightMarginVisible) {
            marginRight.setVisibility(VISIBLE);
            marginRight.setClickable(true);
            layoutView(marginRight, plan.marginRight);
        } else {
            marginRight.setVisibility(GONE);
            marginRight.setClickable(false);
        }

        // Until setEmbeddedWebView is called, only the margins are laid out.
        if (embeddedWebView != null) {
            embeddedWebView.layout(
                    plan.webView.left,
                    plan.webView.top,
                    plan.webView.right,
                    plan.webView.bottom);
        }
    }

    private static void layoutView(View view, OverlayLayoutRect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Uses the same 0.999 threshold as the spec. Because the WebView is laid out in this
        // view's coordinates, its getRight can be compared with the event's x.
        if (widthRatio < SPLIT_RATIO_THRESHOLD
                && embeddedWebView != null
                && event.getX() > embeddedWebView.getRight()) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    private static final float SPLIT_RATIO_THRESHOLD = 0.999f;
}
