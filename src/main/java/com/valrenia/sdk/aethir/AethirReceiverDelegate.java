/*
 * Keeps the GameParas extra from broadcasts whose action equals TARGET_ACTION and ignores every
 * other action.
 */
package com.valrenia.sdk.aethir;

final class AethirReceiverDelegate {
    static final String TARGET_ACTION = "android.intent.action.CLOUD_GAMING_STARTED";

    /**
     * Volatile so a value written by the receiver is seen by threads calling getGameParas; it
     * starts empty.
     */
    private volatile String gameParas = "";

    void onReceive(String action, String extraGameParas) {
        if (!TARGET_ACTION.equals(action)) {
            return;
        }

        // A null extra keeps the previous value, while an empty string replaces it.
        if (extraGameParas != null) {
            gameParas = AethirPayload.normalizeRaw(extraGameParas);
        }
    }

    String getGameParas() {
        return gameParas;
    }
}
