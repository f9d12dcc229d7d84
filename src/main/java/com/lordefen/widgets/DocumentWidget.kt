/*
 * A Glance widget that shows one document chosen for each widget id. provideGlance reads the
 * widget's stored subdomain and document id, then looks the id up in that subdomain's snapshot:
 * documents first, then favorites, then recents. If the id is not found, it builds a row from the
 * stored title and URL. The row and an unconfigured flag are rendered by WidgetDocumentContent
 * inside GlanceTheme.
 */
package com.lordefen.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class DocumentWidget : GlanceAppWidget() {
    /**
     * With Exact, content is composed for the widget's current size.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The integer app-widget id is the key under which WidgetConfigStore keeps this widget's
        // settings.
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val subdomain = WidgetConfigStore.subdomain(context, widgetId)
        val documentId = WidgetConfigStore.documentId(context, widgetId)

        // Without a stored subdomain no snapshot is read, and the lookup below yields null.
        val snapshot = subdomain?.let { WidgetSnapshotReader.readSnapshot(context, it) }
        // The first list containing the id wins, so a document also present in favorites comes
        // from documents.
        val found = snapshot?.documents?.firstOrNull { it.id == documentId }
            ?: snapshot?.favorites?.firstOrNull { it.id == documentId }
            ?: snapshot?.recents?.firstOrNull { it.id == documentId }
        val title = WidgetConfigStore.documentTitle(context, widgetId)
        val url = WidgetConfigStore.documentUrl(context, widgetId)
        // Документа нет в снимке — собираем строку из сохранённой конфигурации виджета.
        val document = found
            ?: if (!documentId.isNullOrBlank() && !url.isNullOrBlank()) {
                WidgetDocRow(
                    id = documentId,
                    title = title ?: "Документ",
                    url = url,
                )
            } else {
                // With no document id or no URL nothing can be shown, and the content receives a
                // null document.
                null
            }
        provideContent {
            GlanceTheme {
                WidgetDocumentContent(
                    doc = document,
                    subdomain = subdomain,
                    unconfigured = subdomain.isNullOrBlank() || documentId.isNullOrBlank(),
                )
            }
        }
    }
}
