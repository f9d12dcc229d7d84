/*
 * Stand-in for react-native-webview's RNCWebViewClient: the web view's client hands each request
 * to the installed interceptor first, and to the network when it has no answer.
 */
package com.reactnativecommunity.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

open class RNCWebViewClient : WebViewClient() {
  interface RequestInterceptor {
    fun intercept(request: WebResourceRequest): WebResourceResponse?
  }

  override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
    requestInterceptor?.intercept(request) ?: super.shouldInterceptRequest(view, request)

  companion object {
    @JvmStatic
    var requestInterceptor: RequestInterceptor? = null
  }
}
