/*
 * Turns shared text into a pending share, classifies it as a link or plain text, and derives the
 * title, body and document URL used when saving it. Document links are recognised by the https
 * scheme, a /doc/ path and a host that is a subdomain of the given basename.
 */
package com.lordefen.bridge

import android.net.Uri

object ShareIntentParser {
  data class PendingShare(
    val type: String,
    val value: String,
    val title: String?,
  )

  fun parseSendText(text: String?, subject: String?): PendingShare? {
    // Null or whitespace-only text returns null; the subject becomes the title only if it is
    // non-blank after trimming.
    val value = text?.trim().takeUnless { it.isNullOrEmpty() } ?: return null
    val title = subject?.trim().takeUnless { it.isNullOrEmpty() }
    return PendingShare(
      type = if (looksLikeHttpUrl(value)) "url" else "text",
      value = value,
      title = title,
    )
  }

  fun looksLikeHttpUrl(value: String): Boolean {
    val lower = value.lowercase()
    return lower.startsWith("http://") || lower.startsWith("https://")
  }

  fun isLordefenDocumentUrl(value: String, basename: String): Boolean {
    return try {
      val uri = Uri.parse(value)
      if (!uri.scheme.equals("https", ignoreCase = true)) return false
      val path = uri.path ?: return false
      if (!path.startsWith("/doc/")) return false
      val host = uri.host ?: return false
      val suffix = ".$basename"
      // With basename "example.com", host "team.example.com" passes, while "example.com" and
      // ".example.com" fail because they lack a subdomain.
      host.endsWith(suffix, ignoreCase = true) && host.dropLast(suffix.length).isNotEmpty()
    } catch (_: Exception) {
      false
    }
  }

  fun documentUrl(subdomain: String, basename: String, documentId: String): String {
    return "https://$subdomain.$basename/doc/$documentId"
  }

  fun documentTitle(type: String, value: String, title: String?): String {
    if (type == "text") {
      // Text notes take their first trimmed line, so leading blank lines are skipped and "  Hi  "
      // becomes "Hi". Links fall back from the title to the host, then to "Link".
      return value.trim().lineSequence().firstOrNull()?.trim()?.ifEmpty { "Shared note" } ?: "Shared note"
    }
    if (!title.isNullOrBlank()) return title
    return try {
      Uri.parse(value).host ?: "Link"
    } catch (_: Exception) {
      "Link"
    }
  }

  fun buildDocumentBody(type: String, value: String, title: String, asLink: Boolean): String {
    if (type == "text") return value.trim()
    return if (asLink) "[$title]($value)" else "$title\n\n$value"
  }
}
