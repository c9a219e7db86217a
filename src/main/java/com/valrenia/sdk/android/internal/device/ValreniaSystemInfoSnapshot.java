/*
 * Immutable value that holds one device and app snapshot and writes it out by hand as a flat JSON
 * object. The constructor replaces every null string with an empty one, so toJson never writes
 * null. Strings go through JsonEscaper and are quoted, while numbers and the boolean are appended
 * bare.
 */
package com.valrenia.sdk.android.internal.device;

import com.valrenia.sdk.android.internal.util.JsonEscaper;

public final class ValreniaSystemInfoSnapshot {
    private final String androidId;
    private final String deviceId;
    private final String packageName;
    private final String versionName;
    private final long versionCode;
    private final int width;
    private final int height;
    private final int densityDpi;
    private final float density;
    private final String language;
    private final String country;
    private final String osVersion;
    private final String deviceModel;
    private final String deviceBrand;
    private final String network;
    private final boolean usesVpn;

    public ValreniaSystemInfoSnapshot(
            String androidId,
            String deviceId,
            String packageName,
            String versionName,
            long versionCode,
            int width,
            int height,
            int densityDpi,
            float density,
            String language,
            String country,
            String osVersion,
            String deviceModel,
            String deviceBrand,
            String network,
            boolean usesVpn) {
        // Defaulting here once lets toJson pass every string field to JsonEscaper without its own
        // null checks.
        this.androidId = androidId != null ? androidId : "";
        this.deviceId = deviceId != null ? deviceId : "";
        this.packageName = packageName != null ? packageName : "";
        this.versionName = versionName != null ? versionName : "";
        this.versionCode = versionCode;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.density = density;
        this.language = language != null ? language : "";
        this.country = country != null ? country : "";
        this.osVersion = osVersion != null ? osVersion : "";
        this.deviceModel = deviceModel != null ? deviceModel : "";
        this.deviceBrand = deviceBrand != null ? deviceBrand : "";
        this.network = network != null ? network : "";
        this.usesVpn = usesVpn;
    }

    /**
     * Keys follow a fixed order that matches the field order. For example, width 1080, density
     * 2.75 and usesVpn false produce "width":1080, "density":2.75 and "usesVpn":false.
     */
    public String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"androidId\":\"").append(JsonEscaper.escape(androidId)).append("\",");
        builder.append("\"deviceId\":\"").append(JsonEscaper.escape(deviceId)).append("\",");
        builder.append("\"packageName\":\"").append(JsonEscaper.escape(packageName)).append("\",");
        builder.append("\"versionName\":\"").append(JsonEscaper.escape(versionName)).append("\",");
        // versionCode is a long written unquoted, so a value above the int range keeps all its
        // digits.
        builder.append("\"versionCode\":").append(versionCode).append(",");
        builder.append("\"width\":").append(width).append(",");
        builder.append("\"height\":").append(height).append(",");
        builder.append("\"densityDpi\":").append(densityDpi).append(",");
        // StringBuilder writes the float in Java's float-to-string form, so a density of 3 appears
        // as 3.0.
        builder.append("\"density\":").append(density).append(",");
        builder.append("\"language\":\"").append(JsonEscaper.escape(language)).append("\",");
        builder.append("\"country\":\"").append(JsonEscaper.escape(country)).append("\",");
        builder.append("\"osVersion\":\"").append(JsonEscaper.escape(osVersion)).append("\",");
        builder.append("\"deviceModel\":\"").append(JsonEscaper.escape(deviceModel)).append("\",");
        builder.append("\"deviceBrand\":\"").append(JsonEscaper.escape(deviceBrand)).append("\",");
        builder.append("\"network\":\"").append(JsonEscaper.escape(network)).append("\",");
        // The last entry has no trailing comma, which keeps the object valid JSON.
        builder.append("\"usesVpn\":").append(usesVpn);
        builder.append("}");
        return builder.toString();
    }
}
