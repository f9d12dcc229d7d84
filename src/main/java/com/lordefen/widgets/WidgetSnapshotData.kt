/*
 * Holds the row lists shown by the favorites, recents and document widgets.
 */
package com.lordefen.widgets

data class WidgetSnapshotData(
    val favorites: List<WidgetDocRow>,
    val recents: List<WidgetDocRow>,
    val documents: List<WidgetDocRow>,
)
