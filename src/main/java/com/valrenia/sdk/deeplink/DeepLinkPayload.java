/*
 * Maps null to the empty string, so stored and returned payloads are never null.
 */
package com.valrenia.sdk.deeplink;

final class DeepLinkPayload {
    private DeepLinkPayload() {
    }

    static String normalize(String payload) {
        return payload == null ? "" : payload;
    }
}
