/*
 * Tracks the overlay lifecycle for WebViewHost: initialization makes it hidden, an open moves it
 * to loading, a valid init message to ready, and close back to hidden. Events that arrive in other
 * states leave the state unchanged, and dispose always resets it.
 */
package com.valrenia.sdk.webview;

final class WebViewStateMachine {
    enum State {
        UNINITIALIZED,
        INITIALIZED_HIDDEN,
        VISIBLE_LOADING,
        VISIBLE_READY
    }

    private State state = State.UNINITIALIZED;

    State getState() {
        return state;
    }

    void onInitialized() {
        state = State.INITIALIZED_HIDDEN;
    }

    void onOpenRequested() {
        if (state == State.INITIALIZED_HIDDEN || state == State.VISIBLE_READY) {
            state = State.VISIBLE_LOADING;
        }
    }

    void onInitMessage() {
        if (state == State.VISIBLE_LOADING) {
            state = State.VISIBLE_READY;
        }
    }

    void onClosed() {
        if (state == State.VISIBLE_LOADING || state == State.VISIBLE_READY) {
            state = State.INITIALIZED_HIDDEN;
        }
    }

    void onDisposed() {
        state = State.UNINITIALIZED;
    }
}
