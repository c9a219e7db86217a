/*
 * Immutable record of one queued message: key, payload, retry count, type and correlation id. The
 * constructor stores any null string as an empty string, so the getters and toJson never see null.
 * toJson builds a flat JSON object by string concatenation, escapes each string field with
 * JsonEscaper, and writes the retry count as a bare number.
 */
package com.valrenia.sdk.android.internal.store;

import com.valrenia.sdk.android.internal.util.JsonEscaper;

public final class ValreniaPendingMessage {

    private final String key;
    private final String payload;
    private final int retryCount;
    private final String messageType;
    private final String correlationId;

    public ValreniaPendingMessage(
            String key,
            String payload,
            int retryCount,
            String messageType,
            String correlationId
    ) {
        // Null becomes "" here so that later escaping and database writes always get a non-null
        // string.
        this.key = key == null ? "" : key;
        this.payload = payload == null ? "" : payload;
        this.retryCount = retryCount;
        this.messageType = messageType == null ? "" : messageType;
        this.correlationId = correlationId == null ? "" : correlationId;
    }

    public String getKey() {
        return key;
    }

    public String getPayload() {
        return payload;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * Field order is fixed, and only retryCount is unquoted, so a count of 3 renders as
     * "retryCount":3 while the other four values appear as quoted, escaped strings.
     */
    public String toJson() {
        return "{"
                + "\"key\":\"" + JsonEscaper.escape(key) + "\","
                + "\"payload\":\"" + JsonEscaper.escape(payload) + "\","
                + "\"retryCount\":" + retryCount + ","
                + "\"messageType\":\"" + JsonEscaper.escape(messageType) + "\","
                + "\"correlationId\":\"" + JsonEscaper.escape(correlationId) + "\""
                + "}";
    }
}
