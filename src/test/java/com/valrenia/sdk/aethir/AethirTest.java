/*
 * Checks that creating the Aethir activity registers exactly one exported receiver, starts
 * UnityPlayerActivity and finishes itself. It then checks that a later CLOUD_GAMING_STARTED
 * broadcast leaves its GameParas extra readable through AethirBroadcastReceiver.getGameParas. The
 * static registration flag is reset by reflection before each test. Broadcasts take effect only
 * after the main looper is idled.
 */
package com.valrenia.sdk.aethir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AethirTest {
    private static final String ACTION = "android.intent.action.CLOUD_GAMING_STARTED";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The receiver's registration is static; each test starts as a fresh process would. */
    @Before
    public void forgetRegistrationOfEarlierTests() throws Exception {
        // The field name must match the receiver's private static field; if it is renamed, every
        // test here fails in this hook.
        Field registered = AethirBroadcastReceiver.class.getDeclaredField("sRuntimeRegistered");
        registered.setAccessible(true);
        registered.set(null, false);
    }

    private static Intent cloudGamingStarted(String action, String gameParas) {
        Intent intent = new Intent(action);
        // A null gameParas builds a broadcast with no extra, which covers the missing-extra case.
        if (gameParas != null) {
            intent.putExtra("GameParas", gameParas);
        }
        return intent;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Delivery is queued on the main looper; idling runs the receiver before any value is
        // read.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void startRegistersTheReceiverStartsTheGameAndReceivesGameParas() {
        Aethir activity = Robolectric.buildActivity(Aethir.class).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        List<ShadowApplication.Wrapper> receivers = shadowOf(app).getRegisteredReceivers();
        assertEquals(1, receivers.size());
        // The mask compares only the exported bit, so other registration flags do not affect the
        // check.
        assertEquals(Context.RECEIVER_EXPORTED, receivers.get(0).flags & Context.RECEIVER_EXPORTED);

        broadcast(cloudGamingStarted(ACTION, "token=abc&region=eu"));
        assertEquals("token=abc&region=eu", AethirBroadcastReceiver.getGameParas());
    }

    @Test
    public void otherActionsMissingExtrasAndSecondStartsChangeNothing() {
        Robolectric.buildActivity(Aethir.class).create();
        broadcast(cloudGamingStarted(ACTION, "first"));

        broadcast(cloudGamingStarted("android.intent.action.OTHER", "other"));
        broadcast(cloudGamingStarted(ACTION, null));
        // Neither a different action nor a broadcast without GameParas replaces the value stored
        // by the first broadcast.
        assertEquals("first", AethirBroadcastReceiver.getGameParas());

        Robolectric.buildActivity(Aethir.class).create();
        // A second create must not register another receiver; the count stays at one.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
    }
}
