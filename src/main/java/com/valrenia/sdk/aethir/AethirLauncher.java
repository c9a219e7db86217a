/*
 * Callback that starts the game, run after receiver registration.
 */
package com.valrenia.sdk.aethir;

interface AethirLauncher {
    void launch();
}
