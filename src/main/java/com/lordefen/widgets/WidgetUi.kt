/*
 * Builds intents aimed at one activity by fixed package and class names, and picks a list row
 * count from the widget height.
 */
package com.lordefen.widgets

import android.content.Intent
import android.net.Uri

object WidgetUi {
  private const val APP_ID = "ru.lordefen.app"
  private const val ACTION_ACTIVITY = "com.lordefen.widgets.WidgetActionActivity"

  fun subdomainFromDocUrl(url: String): String? {
    val host = Uri.parse(url).host ?: return null
    val parts = host.split('.')
    if (parts.size < 2) return null
    // A host such as team.host.tld gives team; a single-label host or a blank first label gives
    // null.
    return parts[0].takeIf { it.isNotBlank() }
  }

  fun openDocIntent(url: String, subdomain: String? = null): Intent {
    var docUrl = url
    if (docUrl.startsWith("lordefen://document")) {
      docUrl = Uri.parse(docUrl).getQueryParameter("url") ?: docUrl
    }
    val sub = subdomain?.takeIf { it.isNotBlank() } ?: subdomainFromDocUrl(docUrl) ?: ""
    return Intent()
      .setClassName(APP_ID, ACTION_ACTIVITY)
      .putExtra(WidgetActionActivity.EXTRA_TYPE, WidgetActionActivity.TYPE_DOCUMENT)
      .putExtra(WidgetActionActivity.EXTRA_SUBDOMAIN, sub)
      .putExtra(WidgetActionActivity.EXTRA_URL, docUrl)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  fun createIntent(subdomain: String, star: Boolean): Intent =
    Intent()
      .setClassName(APP_ID, ACTION_ACTIVITY)
      .putExtra(WidgetActionActivity.EXTRA_TYPE, WidgetActionActivity.TYPE_CREATE)
      .putExtra(WidgetActionActivity.EXTRA_SUBDOMAIN, subdomain)
      .putExtra(WidgetActionActivity.EXTRA_STAR, star)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

  /** Масштабирование списка: меньше строк при меньшей высоте. */
  fun rowCountForHeight(heightDp: Float): Int =
    when {
      // For example, 200 dp is in the middle band and shows 3 rows.
      heightDp >= 250f -> 5
      heightDp >= 180f -> 3
      else -> 2
    }
}
