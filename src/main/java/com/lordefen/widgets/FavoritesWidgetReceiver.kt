/*
 * Connects the platform widget receiver to FavoritesWidget, which Glance then uses to render this
 * receiver's widgets.
 */
package com.lordefen.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class FavoritesWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = FavoritesWidget()
}
