package com.dradaza.tv.ui

import android.webkit.JavascriptInterface
import android.webkit.WebView

/** JS bridge for the trailer page: reports a failure or the start of playback back on the WebView's thread. */
class TrailerBridge internal constructor(private val view: WebView, private val onFail: () -> Unit, private val onPlaying: () -> Unit) { @JavascriptInterface fun failed() { view.post { onFail() } }; @JavascriptInterface fun playing() { view.post { onPlaying() } } }
