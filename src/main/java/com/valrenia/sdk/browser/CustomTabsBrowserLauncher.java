/*
 * Opens a web URL from an Activity: openUrl validates it, then launchNow asks a
 * BrowserIntentLauncher for a Custom Tab first and the system browser second. The default launcher
 * lists browser packages, with the default handler first and the other visible handlers after it,
 * without duplicates. It picks the first package that resolves the Custom Tabs service action and
 * pins the Custom Tabs intent to that package. The two package-private interfaces let the
 * three-argument openUrl and pickCustomTabsPackage take other launch and support-check
 * implementations.
 */
package com.valrenia.sdk.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * In-app custom-tabs•브라우저 열기 진입점입니다.
 *
 * 입력 정책:
 * - http/https 외 스킴, null, 공백, 잘못된 URI 는 실행하지 않고 경고만 남깁니다.
 *
 * 실행 정책:
 * - 메인 스레드가 아니면 runOnUiThread 로 Custom Tabs launch 를 메인 스레드에 넘깁니다.
 * - CustomTabsIntent.Builder().build() 기본값만 사용해서 세션, 액션버튼, 메뉴 항목, 테마에 의존하지 않습니다.
 */
public final class CustomTabsBrowserLauncher {
    private static final String TAG = "[VALRENIA SDK] CustomTabsBrowserLauncher";
    /**
     * Resolved as a service in AndroidCustomTabsSupportChecker to decide whether a browser package
     * implements Custom Tabs.
     */
    private static final String CUSTOM_TABS_SERVICE_ACTION =
            "android.support.customtabs.action.CustomTabsService";

    private CustomTabsBrowserLauncher() {
    }

    public static void openUrl(Activity activity, String rawUrl) {
        openUrl(activity, rawUrl, new AndroidBrowserIntentLauncher());
    }

    /**
     * The URL is checked before the activity, so input that is both invalid and has no activity
     * logs only the URL warning.
     */
    static void openUrl(final Activity activity, String rawUrl, final BrowserIntentLauncher launcher) {
        final Uri uri = parseHttpUri(rawUrl);
        if (uri == null) {
            Log.w(TAG, "openurl skipped: invalid http/https URL.");
            return;
        }
        if (activity == null) {
            Log.w(TAG, "openurl skipped: current Activity is unavailable.");
            return;
        }

        Runnable launchTask = new Runnable() {
            @Override
            public void run() {
                launchNow(activity, uri, launcher);
            }
        };

        // On the main thread the launch runs before this returns; otherwise it is queued and this
        // returns at once, and in both cases the boolean from launchNow is dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            launchTask.run();
        } else {
            activity.runOnUiThread(launchTask);
        }
    }

    /**
     * The system browser is tried only when the Custom Tab step returns false; for example, false
     * then true logs the fallback warning and returns true.
     */
    static boolean launchNow(Activity activity, Uri uri, BrowserIntentLauncher launcher) {
        if (launcher.launchCustomTab(activity, uri)) {
            return true;
        }
        if (launcher.launchSystemBrowser(activity, uri)) {
            Log.w(TAG, "openurl fallback: launched system browser.");
            return true;
        }
        Log.w(TAG, "openurl failed: no browser handled the URL.");
        return false;
    }

    static Uri parseHttpUri(String rawUrl) {
        // Only null and "" stop here; a blank "  " is trimmed to "", has no scheme, and is
        // rejected below.
        if (TextUtils.isEmpty(rawUrl)) {
            return null;
        }
        Uri uri;
        try {
            uri = Uri.parse(rawUrl.trim());
        } catch (RuntimeException exception) {
            return null;
        }
        String scheme = uri.getScheme();
        // equalsIgnoreCase is false for a null scheme, so input with no scheme is rejected, while
        // "HTTPS" passes.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        if (TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        return uri;
    }

    /**
     * Null inputs give an empty list; the LinkedHashSet keeps the default handler first and drops
     * repeats, so default B plus query results A and B give [B, A].
     */
    static List<String> collectBrowserPackageCandidates(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return new ArrayList<String>();
        }
        PackageManager packageManager = activity.getPackageManager();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        Set<String> packageNames = new LinkedHashSet<String>();
        ResolveInfo defaultHandler = packageManager.resolveActivity(browserIntent, 0);
        if (defaultHandler != null
                && defaultHandler.activityInfo != null
                && !TextUtils.isEmpty(defaultHandler.activityInfo.packageName)) {
            packageNames.add(defaultHandler.activityInfo.packageName);
        }

        // Where Android package-visibility rules apply, packages the app may not see are left out,
        // which is why the empty-list warning points at manifest queries.
        List<ResolveInfo> visibleHandlers = packageManager.queryIntentActivities(browserIntent, 0);
        for (ResolveInfo resolveInfo : visibleHandlers) {
            if (resolveInfo == null
                    || resolveInfo.activityInfo == null
                    || TextUtils.isEmpty(resolveInfo.activityInfo.packageName)) {
                continue;
            }
            packageNames.add(resolveInfo.activityInfo.packageName);
        }
        return new ArrayList<String>(packageNames);
    }

    /**
     * Returns the first candidate, in list order, that the checker supports, skipping empty names
     * and repeats so each package is checked once; for [B, "", B, A] with only A supported, B is
     * checked once and A is returned.
     */
    static String pickCustomTabsPackage(List<String> candidatePackages, CustomTabsSupportChecker checker) {
        if (candidatePackages == null || checker == null) {
            return null;
        }

        Set<String> seen = new LinkedHashSet<String>();
        for (String packageName : candidatePackages) {
            if (TextUtils.isEmpty(packageName) || !seen.add(packageName)) {
                continue;
            }
            if (checker.supports(packageName)) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * Each step returns false instead of throwing, which lets launchNow fall back to the next
     * step.
     */
    interface BrowserIntentLauncher {
        boolean launchCustomTab(Activity activity, Uri uri);

        boolean launchSystemBrowser(Activity activity, Uri uri);
    }

    interface CustomTabsSupportChecker {
        boolean supports(String packageName);
    }

    static final class AndroidBrowserIntentLauncher implements BrowserIntentLauncher {
        @Override
        public boolean launchCustomTab(Activity activity, Uri uri) {
            // Declared outside the try so the catch blocks can name the chosen package in their
            // logs.
            String selectedPackage = null;
            try {
                List<String> candidates = collectBrowserPackageCandidates(activity, uri);
                if (candidates.isEmpty()) {
                    Log.w(TAG, "openurl custom tabs unavailable: no visible browser candidates. Check manifest <queries>.");
                    return false;
                }
                selectedPackage = pickCustomTabsPackage(candidates, new AndroidCustomTabsSupportChecker(activity));
                if (TextUtils.isEmpty(selectedPackage)) {
                    Log.w(TAG, "openurl custom tabs unavailable: no visible browser supports Custom Tabs.");
                    return false;
                }

                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // Pinning the package sends the intent to the browser that passed the support
                // check rather than to whichever handler Android would choose.
                customTabsIntent.intent.setPackage(selectedPackage);
                customTabsIntent.launchUrl(activity, uri);
                return true;
            } catch (ActivityNotFoundException exception) {
                Log.w(TAG, "openurl custom tabs launch failed: activity not found"
                        + (TextUtils.isEmpty(selectedPackage) ? "." : " for package " + selectedPackage + "."));
                return false;
            } catch (RuntimeException exception) {
                Log.w(TAG, "openurl custom tabs launch failed: "
                        + exception.getClass().getSimpleName()
                        + (TextUtils.isEmpty(selectedPackage) ? "." : " package=" + selectedPackage));
                return false;
            }
        }

        @Override
        public boolean launchSystemBrowser(Activity activity, Uri uri) {
            try {
                // No package is set here, so Android picks the handler; any runtime failure
                // becomes false.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(browserIntent);
                return true;
            } catch (ActivityNotFoundException exception) {
                Log.w(TAG, "openurl system browser activity not found.");
                return false;
            } catch (RuntimeException exception) {
                Log.w(TAG, "openurl system browser launch failed: " + exception.getClass().getSimpleName());
                return false;
            }
        }
    }

    static final class AndroidCustomTabsSupportChecker implements CustomTabsSupportChecker {
        /**
         * Taken once from the activity at construction and reused for each supports call.
         */
        private final PackageManager packageManager;

        AndroidCustomTabsSupportChecker(Activity activity) {
            this.packageManager = activity.getPackageManager();
        }

        @Override
        public boolean supports(String packageName) {
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            Intent serviceIntent = new Intent(CUSTOM_TABS_SERVICE_ACTION);
            serviceIntent.setPackage(packageName);
            // A non-null match means the package declares a service for the Custom Tabs action.
            return packageManager.resolveService(serviceIntent, 0) != null;
        }
    }
}
