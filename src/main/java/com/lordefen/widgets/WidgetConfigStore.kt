/*
 * Keeps per-widget settings in one private shared-preferences file, with each field under a key
 * built from the widget id and field name. save writes the kind and subdomain, then either stores
 * the document fields or removes them. The getters read single fields back as nullable strings,
 * and clear deletes all five fields of one widget.
 */
package com.lordefen.widgets

import android.content.Context

/**
 * Мапинг appWidgetId -> { kind, subdomain, documentId?, documentTitle?, documentUrl? }.
 */
object WidgetConfigStore {

    private const val PREFS = "lordefen_widget_config"
    const val EXTRA_WIDGET_KIND = "lordefen.widget.kind"
    const val EXTRA_APP_WIDGET_ID = "lordefen.widget.appWidgetId"

    /**
     * save accepts any kind string; it does not check it against these three values.
     */
    fun kindFavorites() = "favorites"
    fun kindRecents() = "recents"
    fun kindDocument() = "document"

    fun save(
        context: Context,
        appWidgetId: Int,
        kind: String,
        subdomain: String,
        documentId: String? = null,
        documentTitle: String? = null,
        documentUrl: String? = null
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putString(key(appWidgetId, "kind"), kind)
            .putString(key(appWidgetId, "subdomain"), subdomain)
        // Title and url are stored only when a document id is present. A non-blank id with a blank
        // title leaves any earlier stored title untouched, because only the else branch removes
        // keys.
        if (!documentId.isNullOrBlank()) {
            editor.putString(key(appWidgetId, "documentId"), documentId)
            if (!documentTitle.isNullOrBlank()) {
                editor.putString(key(appWidgetId, "documentTitle"), documentTitle)
            }
            if (!documentUrl.isNullOrBlank()) {
                editor.putString(key(appWidgetId, "documentUrl"), documentUrl)
            }
        } else {
            // Without a document id, all three document keys are dropped, so a widget reconfigured
            // to a list kind keeps no stale document fields.
            editor.remove(key(appWidgetId, "documentId"))
            editor.remove(key(appWidgetId, "documentTitle"))
            editor.remove(key(appWidgetId, "documentUrl"))
        }
        // commit blocks until the write finishes, so the stored values are on disk when save
        // returns.
        editor.commit()
    }

    /**
     * Returns null when the widget was never configured or was cleared; the list widgets show
     * setup for null or blank.
     */
    fun subdomain(context: Context, appWidgetId: Int): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(appWidgetId, "subdomain"), null)

    fun documentId(context: Context, appWidgetId: Int): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(appWidgetId, "documentId"), null)

    fun documentTitle(context: Context, appWidgetId: Int): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(appWidgetId, "documentTitle"), null)

    fun documentUrl(context: Context, appWidgetId: Int): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(appWidgetId, "documentUrl"), null)

    fun kind(context: Context, appWidgetId: Int): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(appWidgetId, "kind"), null)

    /**
     * Removes every field save can write, so later getters for this id return null.
     */
    fun clear(context: Context, appWidgetId: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(key(appWidgetId, "kind"))
            .remove(key(appWidgetId, "subdomain"))
            .remove(key(appWidgetId, "documentId"))
            .remove(key(appWidgetId, "documentTitle"))
            .remove(key(appWidgetId, "documentUrl"))
            .commit()
    }

    /**
     * For example, id 42 with field "subdomain" gives the key "w_42_subdomain".
     */
    private fun key(appWidgetId: Int, field: String) = "w_${appWidgetId}_$field"
}
