/*
 * Checks CustomTabsBrowserLauncher.openUrl in three cases. With a browser that also exposes a
 * Custom Tabs service, the URL opens as a custom tab pinned to that package. With no such browser,
 * it opens as a plain browsable VIEW intent with no package. Invalid URLs or a null activity start
 * nothing. Browsers are registered in ShadowPackageManager so that package queries resolve as they
 * would on a device.
 */
package com.valrenia.sdk.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsBrowserLauncherTest {
    private static final String BROWSER = "org.example.browser";

    private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    /** Installs a browser as a device would have it, with or without a Custom Tabs service. */
    private void installBrowser(boolean withCustomTabsService) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Main");
        // An activity with an http/https VIEW filter in the BROWSABLE and DEFAULT categories makes
        // the package resolve as a web browser.
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, view);
        if (withCustomTabsService) {
            ComponentName service = new ComponentName(BROWSER, BROWSER + ".Tabs");
            packageManager.addServiceIfNotPresent(service);
            // This action is what Custom Tabs service discovery queries; without the service, the
            // same package counts only as a plain browser.
            packageManager.addIntentFilterForService(service,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    @Test
    public void opensACustomTabPinnedToTheBrowserWithTheService() {
        installBrowser(true);
        // The URL has surrounding spaces; the started intent's data carries none, so the launcher
        // is expected to trim it.
        CustomTabsBrowserLauncher.openUrl(activity, "  https://example.org/news?id=1 ");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/news?id=1", started.getDataString());
        assertEquals(BROWSER, started.getPackage());
        // The EXTRA_SESSION extra marks a Custom Tabs intent, as opposed to the plain fallback
        // checked in assertPlainBrowserIntent.
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void fallsBackToThePlainBrowserIntent() {
        // The first call has no browser installed at all; the second has a browser without the
        // service. Both must give the same plain intent.
        CustomTabsBrowserLauncher.openUrl(activity, "https://example.org/");
        assertPlainBrowserIntent(shadowOf(activity).getNextStartedActivity());

        installBrowser(false);
        CustomTabsBrowserLauncher.openUrl(activity, "https://example.org/");
        assertPlainBrowserIntent(shadowOf(activity).getNextStartedActivity());
    }

    private static void assertPlainBrowserIntent(Intent started) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/", started.getDataString());
        assertNull(started.getPackage());
        assertFalse(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void invalidUrlsAndAMissingActivityStartNothing() {
        installBrowser(true);
        // The cases are null, blank, a non-http scheme, https with no host, and a host with no
        // scheme; none may start an activity.
        for (String url : new String[]{null, "   ", "ftp://example.org/file", "https://", "example.org"}) {
            CustomTabsBrowserLauncher.openUrl(activity, url);
        }
        // A null activity is also checked on the application's queue, since there is no activity
        // whose queue could record a launch.
        CustomTabsBrowserLauncher.openUrl(null, "https://example.org/");

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
