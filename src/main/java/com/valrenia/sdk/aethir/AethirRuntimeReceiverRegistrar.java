/*
 * Callback that registers the runtime receiver, run before the launcher callback.
 */
package com.valrenia.sdk.aethir;

interface AethirRuntimeReceiverRegistrar {
    void register();
}
