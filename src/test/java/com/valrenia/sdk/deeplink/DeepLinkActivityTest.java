/*
 * Checks that DeepLinkActivity stores the incoming VIEW link in DeepLinkStore, starts
 * UnityPlayerActivity with CLEAR_TOP and SINGLE_TOP, and finishes. It also checks that an intent
 * without data leaves an already stored link untouched. peek reads the stored link without
 * clearing it; consume returns it and the following consume gets the empty string.
 */
package com.valrenia.sdk.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    private static final String LINK = "com.zensatix.projectsin.erolab://event?id=7";

    private static Intent view(String link) {
        // A null link builds a VIEW intent with no data URI.
        return new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
    }

    @Test
    public void linkIsStoredAndTheGameStarted() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<DeepLinkActivity> controller =
                Robolectric.buildActivity(DeepLinkActivity.class, view(LINK)).create();
        DeepLinkActivity activity = controller.get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", started.getComponent().getClassName());
        // The mask compares only these two flags, so any other launch flags are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(activity.isFinishing());
        assertEquals(LINK, DeepLinkStore.peek(app));

        // newIntent redelivers a link to the running activity: the new link replaces the stored
        // one, but no activity is started.
        controller.newIntent(view(LINK + "8"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(LINK + "8", DeepLinkStore.consume(app));
        // The first consume cleared the store, so a second consume returns the empty string.
        assertEquals("", DeepLinkStore.consume(app));
    }

    @Test
    public void anIntentWithoutDataStoresNothingButStillStartsTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        // This first run stores LINK, so the data-less run after it can be checked not to
        // overwrite or clear it.
        Robolectric.buildActivity(DeepLinkActivity.class, view(LINK)).create();
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, view(null)).create().get();

        assertEquals("com.unity3d.player.UnityPlayerActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LINK, DeepLinkStore.peek(app));
    }
}
