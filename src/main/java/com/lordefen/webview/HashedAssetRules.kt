/*
 * A stateless filter with one check. isCacheable runs the cheap tests first: the method, then
 * whether a Range header is present. Only after those does it parse the URL and require https, a
 * listed host, the assets prefix and a build-suffixed file name.
 */
package com.lordefen.webview

import java.net.URI

/**
 * Решает — кэшировать ли ответ. Кэшируем только иммутабельные «хэш-ассеты»
 * CDN-бандла приложения: GET на https-хост из [CDN_HOSTS], путь под /static/assets/,
 * имя файла содержит суффикс сборки `-<8 символов>.`. Такие файлы разных сборок не
 * совпадают по имени, поэтому содержимое файла с данным именем не меняется.
 */
object HashedAssetRules {
    private val CDN_HOSTS = setOf("cdn.assets.example")
    private const val ASSETS_PREFIX = "/static/assets/"
    // Имя содержит 8-символьный base64url-суффикс сборки, напр. main-a1B2c3D4.js.
    private val HASHED_NAME = Regex("-[A-Za-z0-9_-]{8}\\.[A-Za-z0-9]+$")

    /**
     * Подходит ли запрос к кэшу. [requestHeaders] нужны только чтобы отсечь Range:
     * сохранять частичный ответ как полный файл нельзя.
     */
    fun isCacheable(method: String, url: String, requestHeaders: Map<String, String>): Boolean {
        if (method != "GET") return false
        // Header names are compared ignoring case, so a key such as "range" also blocks caching.
        if (requestHeaders.keys.any { it.equals("Range", ignoreCase = true) }) return false
        val uri = try {
            URI(url)
        } catch (e: Throwable) {
            // A URL that cannot be parsed counts as not cacheable and does not throw into the
            // WebView.
            return false
        }
        if (uri.scheme != "https" || uri.host !in CDN_HOSTS) return false
        // URI.path can be null for opaque URIs.
        val path = uri.path ?: return false
        // For example, /static/assets/chunk-x_9Y-7zQ.css matches, while /static/assets/logo.png
        // fails because it has no 8-character suffix before the extension.
        return path.startsWith(ASSETS_PREFIX) && HASHED_NAME.containsMatchIn(path)
    }
}
