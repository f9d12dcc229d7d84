/*
 * Renders the favorites home-screen widget. It turns the Glance id into the platform widget id and
 * looks up the subdomain stored for that id. It reads that subdomain's snapshot and passes the
 * favorites list to the shared list composable, with stars shown. If no subdomain is stored, the
 * list is empty and the setup flag is raised.
 */
package com.lordefen.widgets

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class FavoritesWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val subdomain = WidgetConfigStore.subdomain(context, appWidgetId)
        Log.i("LordefenWidget", "Favorites provideGlance appWidgetId=$appWidgetId subdomain=$subdomain")
        // The snapshot is read only for a non-null subdomain. A blank subdomain still reaches the
        // reader, but unconfigured is true for it either way.
        val data = subdomain?.let { WidgetSnapshotReader.readSnapshot(context, it) }

        provideContent {
            GlanceTheme {
                WidgetListContent(
                    title = "Избранное",
                    rows = data?.favorites ?: emptyList(),
                    subdomain = subdomain,
                    starCreate = true,
                    unconfigured = subdomain.isNullOrBlank(),
                )
            }
        }
    }
}
