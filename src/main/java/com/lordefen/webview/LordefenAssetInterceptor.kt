/*
 * Connects WebView loads to a disk cache. intercept filters each request with HashedAssetRules and
 * asks HashedAssetCache.resolve for an asset. It then wraps the cached file in a 200 response, and
 * returning null lets the request go to the network. download is handed to the cache as its fetch
 * function. It forwards a fixed set of request headers and returns status, mime type, charset, a
 * few CORS-related headers and the open body stream as a FetchedAsset.
 */
package com.lordefen.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.reactnativecommunity.webview.RNCWebViewClient
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Перехватчик запросов WebView: отдаёт подходящий хэш-ассет из дискового кэша;
 * иначе возвращает null, и запрос уходит в сеть как обычно.
 */
class LordefenAssetInterceptor(cacheRoot: File) : RNCWebViewClient.RequestInterceptor {

    /**
     * The cache lives in a subdirectory of cacheRoot and is given the 150 MiB cap and download as
     * its fetcher.
     */
    private val cache = HashedAssetCache(File(cacheRoot, "lordefen-web-assets"), MAX_CACHE_BYTES, ::download)

    override fun intercept(request: WebResourceRequest): WebResourceResponse? {
        // requestHeaders may be null, and the empty map keeps both the Range check and header
        // forwarding working.
        val headers = request.requestHeaders ?: emptyMap()
        val url = request.url.toString()
        if (!HashedAssetRules.isCacheable(request.method, url, headers)) return null

        // When resolve returns null, interception is skipped and the WebView loads from the
        // network itself.
        val asset = cache.resolve(url, headers) ?: return null
        val body = runCatching { FileInputStream(asset.file) }.getOrNull() ?: return null
        // The status is fixed at 200 because Range requests are never cached. The saved
        // CORS-related headers are replayed from the asset.
        return WebResourceResponse(
            asset.mimeType,
            asset.encoding,
            200,
            "OK",
            asset.headers,
            body,
        )
    }

    /**
     * Качает ассет для кэша. При не-200 закрывает соединение и возвращает
     * код ответа с пустым телом.
     */
    private fun download(url: String, requestHeaders: Map<String, String>): FetchedAsset {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        // Incoming header names are matched ignoring case, but each one is sent under the
        // canonical name from the list.
        for (name in FORWARDED_REQUEST_HEADERS) {
            val value = requestHeaders.entries
                .firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
            if (value != null) conn.setRequestProperty(name, value)
        }
        // Reading responseCode sends the request and waits for the status line, within the
        // timeouts set above.
        val code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            // The non-200 code is passed back with an empty mime type, no charset, no headers and
            // an empty body.
            return FetchedAsset(code, "", null, emptyMap(), "".byteInputStream())
        }

        val contentType = conn.contentType ?: "application/octet-stream"
        val mimeType = contentType.substringBefore(';').trim()
        // For example, "text/javascript; charset=utf-8" gives mime "text/javascript" and charset
        // "utf-8". "image/png" gives charset null.
        val charset = contentType.substringAfter("charset=", missingDelimiterValue = "")
            .substringBefore(';').trim()
            .ifEmpty { null }

        // Из ответа сохраняем только заголовки, перечисленные в KEPT_RESPONSE_HEADERS.
        val headers = KEPT_RESPONSE_HEADERS
            .mapNotNull { name -> conn.getHeaderField(name)?.let { name to it } }
            .toMap()

        // The connection stays open until this body stream is read and closed by whoever receives
        // the FetchedAsset.
        return FetchedAsset(code, mimeType, charset, headers, conn.inputStream)
    }

    companion object {
        /**
         * This equals 157,286,400 bytes.
         */
        private const val MAX_CACHE_BYTES = 150L * 1024 * 1024
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000

        private val FORWARDED_REQUEST_HEADERS = listOf("Origin", "Referer", "User-Agent", "Accept", "Accept-Language")
        private val KEPT_RESPONSE_HEADERS = listOf(
            "Access-Control-Allow-Origin",
            "Access-Control-Allow-Credentials",
            "Timing-Allow-Origin",
            "Cross-Origin-Resource-Policy",
        )
    }
}
