/*
 * Reads a WebView's deprecated scale, with the deprecation warning suppressed here only.
 */
package com.elvovia.ad;

import android.webkit.WebView;

final class ViewScale {
    @SuppressWarnings("deprecation")
    static float getScale(WebView webView) {
        return webView.getScale();
    }
}
