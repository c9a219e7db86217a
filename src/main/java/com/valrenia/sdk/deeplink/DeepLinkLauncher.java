/*
 * Callback that the delegate invokes once for each onCreate, after saving the payload.
 */
package com.valrenia.sdk.deeplink;

interface DeepLinkLauncher {
    void launch();
}
