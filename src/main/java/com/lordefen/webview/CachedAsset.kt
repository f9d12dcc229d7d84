/*
 * Holds a cache hit: the body file, mime type, optional encoding and headers.
 */
package com.lordefen.webview

import java.io.File

class CachedAsset(val file: File, val mimeType: String, val encoding: String?, val headers: Map<String, String>)
