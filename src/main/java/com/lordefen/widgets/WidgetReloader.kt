/*
 * Refreshes the app's Glance home-screen widgets in three kinds: favorites, recents and document.
 * The public entry points start work on a shared background scope and return at once.
 * scheduleUpdate calls updateWidget repeatedly until a Glance id resolves; if it never does, it
 * falls back to reloadAllBlocking plus a direct provider broadcast. Kind strings from
 * WidgetConfigStore map to a widget class and a receiver class, and any unrecognized kind defaults
 * to favorites. detectKind works the other way, from a widget id to its kind.
 */
package com.lordefen.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Orchestrates widget updates. Rendering errors of a single widget kind are
 * swallowed so they can't break the others.
 */
object WidgetReloader {

    private const val TAG = "LordefenWidget"

    /**
     * With a SupervisorJob, one failed launch does not cancel the scope, so later reloads still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Re-render every widget of every kind. */
    @JvmStatic
    fun reloadAll(context: Context) {
        // The coroutine outlives this call, so it keeps the application context rather than the
        // caller's.
        val app = context.applicationContext
        scope.launch { reloadAllBlocking(app) }
    }

    /**
     * Re-renders ONE widget by id with the kind-specific GlanceAppWidget,
     * retrying up to 12 times because the widget may not be known to Glance
     * yet. If every attempt fails, falls back to `updateAll`, which re-renders
     * every kind, and then asks the provider for an update.
     */
    @JvmStatic
    fun scheduleUpdate(context: Context, appWidgetId: Int, kind: String) {
        val app = context.applicationContext
        scope.launch {
            for (i in 0 until 12) {
                // A thrown exception, such as a render failure, counts the same as false and gets
                // another attempt.
                val updated = runCatching { updateWidget(app, appWidgetId, kind) }.getOrDefault(false)
                if (updated) {
                    Log.i(TAG, "updated widgetId=$appWidgetId kind=$kind attempt=$i")
                    return@launch
                }
                // Linear backoff: 100ms, 200ms, 300ms, ...
                delay(100L * (i + 1))
            }
            // This point is reached after 12 failures and a total wait of 100 × (1+2+…+12) = 7800
            // ms, because a delay follows the last attempt too.
            Log.w(TAG, "falling back to updateAll for widgetId=$appWidgetId kind=$kind")
            // Each step is wrapped on its own, so a failing updateAll still lets the broadcast go
            // out.
            runCatching { reloadAllBlocking(app) }
            runCatching { requestProviderUpdate(app, kind, appWidgetId) }
        }
    }

    /**
     * Re-render every widget. Also used as a last resort when [updateWidget]
     * can't find the target widget.
     */
    suspend fun reloadAllBlocking(context: Context) {
        // Kinds render in a fixed order: favorites, recents, then document.
        runCatching { FavoritesWidget().updateAll(context) }
        runCatching { RecentsWidget().updateAll(context) }
        runCatching { DocumentWidget().updateAll(context) }
    }

    /**
     * Renders the correct GlanceAppWidget for [kind] onto [appWidgetId] and
     * sends APPWIDGET_UPDATE to the provider receiver. Returns false when no
     * GlanceId can be resolved for the widget yet; callers should retry.
     */
    suspend fun updateWidget(context: Context, appWidgetId: Int, kind: String): Boolean {
        val glanceManager = GlanceAppWidgetManager(context)
        val glanceId = try {
            glanceManager.getGlanceIdBy(appWidgetId)
        } catch (e: Exception) {
            Log.w(TAG, "getGlanceIdBy($appWidgetId) failed: ${e.message}")
            // A false result here tells scheduleUpdate to wait and retry.
            return false
        }
        val widget = widgetFor(kind)
        widget.update(context, glanceId)
        // The broadcast runs only after the Glance render has finished.
        requestProviderUpdate(context, kind, appWidgetId)
        return true
    }

    /**
     * Figures out which kind of Lordefen widget owns [appWidgetId] by asking
     * which receiver it is registered with. Falls back to "favorites".
     */
    fun detectKind(context: Context, appWidgetId: Int): String {
        val manager = AppWidgetManager.getInstance(context)
        return when {
            // Document is checked before recents. An id found in neither, even one no receiver
            // knows, is reported as favorites.
            hasWidgetId(manager, context, appWidgetId, DocumentWidgetReceiver::class.java) ->
                WidgetConfigStore.kindDocument()
            hasWidgetId(manager, context, appWidgetId, RecentsWidgetReceiver::class.java) ->
                WidgetConfigStore.kindRecents()
            else -> WidgetConfigStore.kindFavorites()
        }
    }

    private fun hasWidgetId(
        manager: AppWidgetManager,
        context: Context,
        appWidgetId: Int,
        receiver: Class<*>
    ): Boolean {
        // This queries only the widget ids currently bound to this receiver's provider.
        val ids = manager.getAppWidgetIds(ComponentName(context, receiver))
        return ids.contains(appWidgetId)
    }

    /**
     * Any kind string other than recents or document renders as a favorites widget.
     */
    private fun widgetFor(kind: String): GlanceAppWidget = when (kind) {
        WidgetConfigStore.kindRecents() -> RecentsWidget()
        WidgetConfigStore.kindDocument() -> DocumentWidget()
        else -> FavoritesWidget()
    }

    /**
     * This must map kinds the same way widgetFor does, so the broadcast reaches the provider of
     * the widget just rendered.
     */
    private fun receiverFor(kind: String): Class<out GlanceAppWidgetReceiver> = when (kind) {
        WidgetConfigStore.kindRecents() -> RecentsWidgetReceiver::class.java
        WidgetConfigStore.kindDocument() -> DocumentWidgetReceiver::class.java
        else -> FavoritesWidgetReceiver::class.java
    }

    private fun requestProviderUpdate(context: Context, kind: String, appWidgetId: Int) {
        val cls = receiverFor(kind)
        val intent = Intent(context, cls).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // The single-element array limits the provider's update to this one widget.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        }
        context.sendBroadcast(intent)
    }
}
