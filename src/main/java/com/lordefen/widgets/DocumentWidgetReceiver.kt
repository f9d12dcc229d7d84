/*
 * Connects DocumentWidget to the system's app-widget broadcasts through Glance's receiver base
 * class.
 */
package com.lordefen.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class DocumentWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DocumentWidget()
}
