/*
 * Renders the recents home-screen widget through the same path as the favorites widget: widget id,
 * then stored subdomain, then snapshot, then the shared list composable. It differs in three ways:
 * it shows the snapshot's recents list, hides stars, and logs nothing. A missing subdomain gives
 * an empty list and the setup prompt.
 */
package com.lordefen.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class RecentsWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val subdomain = WidgetConfigStore.subdomain(context, appWidgetId)
        val data = subdomain?.let { WidgetSnapshotReader.readSnapshot(context, it) }

        provideContent {
            GlanceTheme {
                WidgetListContent(
                    title = "Недавние",
                    rows = data?.recents ?: emptyList(),
                    subdomain = subdomain,
                    starCreate = false,
                    unconfigured = subdomain.isNullOrBlank(),
                )
            }
        }
    }
}
