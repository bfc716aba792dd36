// Stand-in for the v5 browser kernel's com.vivo.v5.webkit.WebView, which Tracker.registerWebview
// takes; nothing in this library creates one.
package com.vivo.v5.webkit;

/**
 * A web view of the v5 kernel.
 */
public class WebView {
}
