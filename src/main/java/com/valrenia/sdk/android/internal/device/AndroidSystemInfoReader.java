/*
 * Gathers a one-time picture of the device and app from an activity. It reads display metrics,
 * ANDROID_ID, the store's device id, package version, default locale, build fields, the active
 * network's transport and whether that network is a VPN. The version and network helpers turn a
 * missing service, network or package, or a SecurityException, into a default ("", 0, "unknow" or
 * false) instead of throwing. read passes every result to ValreniaSystemInfoSnapshot, which turns
 * any remaining null strings into empty ones.
 */
package com.valrenia.sdk.android.internal.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valrenia.sdk.android.internal.store.ValreniaSQLiteStore;

import java.util.Locale;

public final class AndroidSystemInfoReader {
    private static final String TAG = "VALRENIA SDK";

    private AndroidSystemInfoReader() {
    }

    public static ValreniaSystemInfoSnapshot read(Activity activity, ValreniaSQLiteStore store) {
        Log.i(TAG, "[VALRENIA SDK] analytics snapshot read begin");
        // Width and height are in pixels and reflect the activity's current resources
        // configuration.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Log.i(TAG, "[VALRENIA SDK] analytics snapshot metrics ready");
        String androidId = readAndroidId(activity);
        Log.i(TAG, "[VALRENIA SDK] analytics snapshot android id ready");
        // Reads the id through the store passed in, the same one the bridge uses for
        // getOrCreateDeviceId.
        String deviceId = store.getOrCreateDeviceId();
        Log.i(TAG, "[VALRENIA SDK] analytics snapshot device id ready");
        // Arguments bind by position, and many neighbours share a type (String, int), so a swapped
        // pair still compiles while putting values under the wrong keys.
        ValreniaSystemInfoSnapshot snapshot = new ValreniaSystemInfoSnapshot(
                androidId,
                deviceId,
                activity.getPackageName(),
                readVersionName(activity),
                readVersionCode(activity),
                metrics.widthPixels,
                metrics.heightPixels,
                metrics.densityDpi,
                metrics.density,
                Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry(),
                Build.VERSION.RELEASE,
                Build.MODEL,
                Build.BRAND,
                readNetworkType(activity),
                readUsesVpn(activity));
        Log.i(TAG, "[VALRENIA SDK] analytics snapshot read success");
        return snapshot;
    }

    private static String readAndroidId(Activity activity) {
        // Settings.Secure.getString can return null, and the snapshot constructor maps that to an
        // empty string.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String readVersionName(Activity activity) {
        try {
            // Flag 0 asks only for basic package fields; NameNotFoundException yields an empty
            // string.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    private static long readVersionCode(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From Android 9, getLongVersionCode combines versionCodeMajor with versionCode; older
            // releases only have the int field, which is widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0L;
        }
    }

    /**
     * Checks transports in a fixed order and returns the first match, so a network reporting both
     * Wi-Fi and cellular is labelled wifi. Any other transport, such as a network with only a VPN
     * transport, or any failed lookup, returns unknow.
     */
    private static String readNetworkType(Activity activity) {
        try {
            // A missing ACCESS_NETWORK_STATE permission surfaces as a SecurityException, which is
            // caught below.
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return "unknow";
            }

            Network activeNetwork = manager.getActiveNetwork();
            if (activeNetwork == null) {
                return "unknow";
            }

            NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) {
                return "unknow";
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "mobile";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                return "bluetooth";
            }
        } catch (SecurityException ignored) {
        }
        return "unknow";
    }

    /**
     * Uses the same lookup chain as readNetworkType but only reports whether the active network
     * carries the VPN transport; every failure gives false.
     */
    private static boolean readUsesVpn(Activity activity) {
        try {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }

            Network activeNetwork = manager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }

            NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) {
                return false;
            }

            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
