/*
 * Builds a self-invoking JavaScript snippet that installs a message bridge once per page, guarded
 * by a window flag. nativePostMessage drops null and undefined and passes strings through
 * unchanged. For an object it prefers a string message field, then a string data field. Anything
 * else is JSON-stringified, with String() as the fallback if that throws. The result is sent to
 * window.ValreniaWebView.postMessage. The function is exposed as window.valreniaPostMessage and as
 * postMessage on window.vuplex. An existing vuplex object is kept, and vuplexready is dispatched
 * on the next tick.
 */
package com.valrenia.sdk.webview;

final class WebViewBridgeScript {
    private WebViewBridgeScript() {
    }

    static String build() {
        return "(function(){"
                + "if(window.__valreniaBridgeInstalled){return;}"
                + "window.__valreniaBridgeInstalled=true;"
                + "var nativePostMessage=function(message){"
                + "if(message===undefined||message===null){return;}"
                + "if(typeof message!=='string'){"
                + "if(message&&typeof message==='object'){"
                + "if(typeof message.message==='string'){message=message.message;}"
                + "else if(typeof message.data==='string'){message=message.data;}"
                + "else{"
                + "try{message=JSON.stringify(message);}"
                + "catch(e){message=String(message);}"
                + "}"
                + "}else{"
                + "try{message=JSON.stringify(message);}"
                + "catch(e){message=String(message);}"
                + "}"
                + "}"
                + "window.ValreniaWebView.postMessage(String(message));"
                + "};"
                + "var vuplex=window.vuplex||{};"
                + "vuplex.postMessage=function(message){nativePostMessage(message);};"
                + "window.vuplex=vuplex;"
                + "setTimeout(function(){window.dispatchEvent(new Event('vuplexready'));},0);"
                + "window.valreniaPostMessage=nativePostMessage;"
                + "})();";
    }
}
