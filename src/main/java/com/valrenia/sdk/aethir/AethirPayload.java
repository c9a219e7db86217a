/*
 * Helper that turns a null raw payload into an empty string.
 */
package com.valrenia.sdk.aethir;

final class AethirPayload {
    private AethirPayload() {
    }

    static String normalizeRaw(String raw) {
        return raw == null ? "" : raw;
    }
}
