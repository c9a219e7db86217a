/*
 * Decides how the JavaScript bridge is installed by asking androidx.webkit.WebViewFeature, through
 * reflection, whether document-start scripts are supported. The no-argument check passes the real
 * class, field and method names to the parameterized overload. That overload reads the feature
 * constant, invokes isFeatureSupported with it, and treats any lookup or invocation failure as
 * unsupported. resolveBridgeInstallMode then maps the boolean to a mode whose wire value is
 * reported in diagnostics.
 */
package com.valrenia.sdk.webview;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class WebViewFeatureSupport {
    private static final String WEBVIEW_FEATURE_CLASS = "androidx.webkit.WebViewFeature";
    private static final String DOCUMENT_START_SCRIPT_FIELD = "DOCUMENT_START_SCRIPT";
    private static final String IS_FEATURE_SUPPORTED_METHOD = "isFeatureSupported";

    private WebViewFeatureSupport() {}

    /**
     * The wire values are the strings copied into diagnostics.bridgeInstallMode.
     */
    enum BridgeInstallMode {
        DOCUMENT_START("document-start"),
        PAGE_FINISHED_FALLBACK("page-finished");

        private final String wireValue;

        BridgeInstallMode(String wireValue) {
            this.wireValue = wireValue;
        }

        String wireValue() {
            return wireValue;
        }
    }

    static BridgeInstallMode resolveBridgeInstallMode(boolean documentStartScriptSupported) {
        return documentStartScriptSupported
            ? BridgeInstallMode.DOCUMENT_START
            : BridgeInstallMode.PAGE_FINISHED_FALLBACK;
    }

    static boolean isDocumentStartScriptSupported() {
        return isDocumentStartScriptSupported(
            WEBVIEW_FEATURE_CLASS,
            DOCUMENT_START_SCRIPT_FIELD,
            IS_FEATURE_SUPPORTED_METHOD,
            WebViewFeatureSupport.class.getClassLoader()
        );
    }

    /**
     * Takes the names and the class loader as parameters so other values can be supplied. A
     * missing class, field or method, or a failure of any kind, yields false instead of an
     * exception.
     */
    static boolean isDocumentStartScriptSupported(
        String webViewFeatureClassName,
        String documentStartScriptFieldName,
        String isFeatureSupportedMethodName,
        ClassLoader classLoader) {
        try {
            // Passing false skips static initialization while loading the class. Reading the
            // static field just below triggers it.
            Class<?> webViewFeatureClass = Class.forName(webViewFeatureClassName, false, classLoader);
            Field featureField = webViewFeatureClass.getField(documentStartScriptFieldName);
            String featureValue = (String) featureField.get(null);

            Method isFeatureSupportedMethod =
                webViewFeatureClass.getMethod(isFeatureSupportedMethodName, String.class);
            Object supported = isFeatureSupportedMethod.invoke(null, featureValue);
            // A null or non-Boolean return also counts as unsupported.
            return Boolean.TRUE.equals(supported);
        } catch (ClassNotFoundException
            | NoSuchFieldException
            | NoSuchMethodException
            | IllegalAccessException
            | InvocationTargetException
            | LinkageError
            | RuntimeException ignored) {
            return false;
        }
    }
}
