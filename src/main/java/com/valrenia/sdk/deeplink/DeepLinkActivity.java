/*
 * Takes the data URI from each incoming intent and hands its string form to
 * DeepLinkActivityDelegate, which saves it as the pending deep link through DeepLinkStore. On
 * first creation the delegate also starts the app's own launch activity, and this activity then
 * finishes itself. A later intent delivered to a live instance only replaces the stored payload.
 */
package com.valrenia.sdk.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkActivity extends Activity {

    /**
     * Both callbacks capture this activity, so the store writes through its context and the
     * launcher uses its package manager.
     */
    private final DeepLinkActivityDelegate delegate = new DeepLinkActivityDelegate(
            payload -> DeepLinkStore.save(this, payload),
            this::launchUnityActivity);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate(extractRawPayload(getIntent()));
        // Runs after the delegate has already saved the payload and started the launch activity.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // There is no relaunch here, so the app is brought up only from onCreate.
        delegate.onNewIntent(extractRawPayload(intent));
    }

    private void launchUnityActivity() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            return;
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing launch activity instance rather than
        // stacking a new copy on top of it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launchIntent);
    }

    private static String extractRawPayload(Intent intent) {
        if (intent == null) {
            return null;
        }

        Uri uri = intent.getData();
        // A null result makes the delegate skip the save, so an intent without data leaves the
        // earlier payload in place.
        return uri != null ? uri.toString() : null;
    }
}
