/*
 * Registers one runtime receiver for the game-parameter broadcast, starts the package's own
 * launcher activity, then closes itself. AethirActivityDelegate fixes the order: register first,
 * then launch.
 */
package com.valrenia.sdk.aethir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Aethir extends Activity {

    private final AethirActivityDelegate delegate = new AethirActivityDelegate(
            () -> AethirBroadcastReceiver.registerRuntimeReceiver(this),
            this::launchGame);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate();
        // Finishing right after the launch request keeps this activity off the back stack behind
        // the game.
        finish();
    }

    private void launchGame() {
        // This is null when the package declares no launcher activity, and then nothing is
        // started.
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            return;
        }

        // Avoid relaunching this activity when it is itself the package's launcher entry.
        if (launchIntent.getComponent() != null && getClass().getName().equals(launchIntent.getComponent().getClassName())) {
            return;
        }

        // CLEAR_TOP with SINGLE_TOP reuses a launcher activity that is already running and removes
        // any activities above it, instead of stacking a new copy.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launchIntent);
    }
}
