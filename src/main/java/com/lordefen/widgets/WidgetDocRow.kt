/*
 * Immutable document record that both widget layouts render.
 */
package com.lordefen.widgets

data class WidgetDocRow(
  val id: String,
  val title: String,
  val url: String,
  val icon: String? = null,
  val coverColor: String? = null,
)
