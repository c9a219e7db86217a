package com.valrenia.sdk.deeplink;

interface PendingDeepLinkStore {
    void save(String payload);
}
