/*
 * Converts a file-chooser result intent into the Uri array that a WebView file callback takes. A
 * multi-selection in ClipData is preferred, in item order, and the single data URI is the
 * fallback.
 */
package com.valrenia.sdk.webview;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

final class FileChooserResultUris {
    private FileChooserResultUris() {
    }

    /**
     * Every ClipData item when several files were picked, else the intent's data. Returns null
     * when the result holds no URI.
     */
    static Uri[] fromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        ClipData clipData = data.getClipData();
        // Items whose URI is null are skipped; if every item is null, the method falls through and
        // uses getData instead.
        if (clipData != null && clipData.getItemCount() > 0) {
            List<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
            if (!uris.isEmpty()) {
                return uris.toArray(new Uri[0]);
            }
        }
        Uri uri = data.getData();
        // When no URI is found at all, the result is null rather than an empty array.
        return uri == null ? null : new Uri[]{uri};
    }
}
