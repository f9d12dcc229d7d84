/*
 * `resolve` serves an asset from disk before the network. It first tries the `.bin` and `.meta`
 * pair for the request. Otherwise it calls the injected fetcher, streams the body into a temp
 * file, writes the sidecar, renames the temp into place, trims the directory and rereads the pair.
 * Any fetch, write or rename failure returns null instead of throwing.
 */
package com.lordefen.webview

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * File-directory cache for fetched assets. The entry name is `SHA-256(url + "|" + origin)`; a `<name>.meta` sidecar records mime/encoding/headers. Only status-200 responses are stored. Eviction is LRU-by-mtime: when total `.bin` size exceeds [maxBytes], the oldest `.bin` files (with their `.meta`) are deleted.
 */
class HashedAssetCache(
  private val dir: File,
  private val maxBytes: Long,
  private val fetch: (String, Map<String, String>) -> FetchedAsset,
) {
  fun resolve(url: String, requestHeaders: Map<String, String>): CachedAsset? {
    dir.mkdirs()
    val key = keyFor(url, requestHeaders)
    val bin = File(dir, "$key.bin")
    val meta = File(dir, "$key.meta")

    readCached(bin, meta)?.let {
      bin.setLastModified(System.currentTimeMillis())  // LRU touch
      return it
    }

    val fetched = runCatching { fetch(url, requestHeaders) }.getOrNull() ?: return null
    if (fetched.status != 200) {
      fetched.body.close()
      return null
    }

    // The thread id keeps two threads fetching one URL off the same temp file; the meta is written
    // before the rename, so a `.bin` only appears next to its sidecar.
    val tmp = File(dir, "$key.${Thread.currentThread().id}.tmp")
    try {
      fetched.body.use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out) } }
      meta.writeText(encodeMeta(fetched))
      if (!tmp.renameTo(bin)) {
        tmp.delete()
        return null
      }
    } catch (_: Exception) {
      tmp.delete()
      meta.delete()
      return null
    }
    evictIfNeeded()
    // This returns null if the new entry was itself evicted, e.g. when one asset alone is larger
    // than maxBytes.
    return readCached(bin, meta)
  }

  private fun readCached(bin: File, meta: File): CachedAsset? {
    if (!bin.isFile || !meta.isFile) return null
    val lines = runCatching { meta.readLines() }.getOrNull() ?: return null
    // A sidecar with fewer than two lines counts as a miss, so the asset is fetched again.
    if (lines.size < 2) return null
    val mime = lines[0]
    val encoding = lines[1].ifEmpty { null }
    val headers = lines.drop(2).mapNotNull {
      val i = it.indexOf('\t')
      // Lines with no tab or a leading tab are dropped; a value may contain tabs, since only the
      // first tab splits.
      if (i > 0) it.substring(0, i) to it.substring(i + 1) else null
    }.toMap()
    return CachedAsset(bin, mime, encoding, headers)
  }

  // Line-oriented sidecar: mime, encoding (or ""), then one "name<TAB>value" per header.
  private fun encodeMeta(asset: FetchedAsset): String = buildString {
    appendLine(asset.mimeType)
    appendLine(asset.encoding ?: "")
    asset.headers.forEach { (name, value) -> appendLine("$name\t$value") }
  }

  private fun evictIfNeeded() {
    val bins = dir.listFiles { f -> f.name.endsWith(".bin") } ?: return
    var total = bins.sumOf { it.length() }
    if (total <= maxBytes) return
    bins.sortedBy { it.lastModified() }.forEach { bin ->
      if (total <= maxBytes) return
      total -= bin.length()
      bin.delete()
      File(dir, bin.name.removeSuffix(".bin") + ".meta").delete()
    }
  }

  private fun keyFor(url: String, requestHeaders: Map<String, String>): String {
    // Only Origin, matched case-insensitively, enters the key, so requests differing only in other
    // headers share one entry.
    val origin = requestHeaders.entries.firstOrNull { it.key.equals("Origin", true) }?.value ?: ""
    val digest = MessageDigest.getInstance("SHA-256").digest("$url|$origin".toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
  }
}
