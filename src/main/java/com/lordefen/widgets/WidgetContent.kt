/*
 * Renders two Glance home-screen widget layouts from WidgetDocRow data. The first is a list with a
 * bold header, an optional "+" create action and clickable document titles. The second is a
 * single-document tile tinted by the document's cover color. In both, the unconfigured flag
 * replaces the content with a placeholder prompt and removes the click actions. The list's row
 * count and all intents come from WidgetUi.
 */
package com.lordefen.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
fun WidgetListContent(
  title: String,
  rows: List<WidgetDocRow>,
  subdomain: String?,
  starCreate: Boolean,
  unconfigured: Boolean,
) {
  // LocalSize is the size Glance is laying out for, so the visible row count follows the widget's
  // current height.
  val size = LocalSize.current
  val maxRows = WidgetUi.rowCountForHeight(size.height.value)
  val slice = rows.take(maxRows)
  Column(
    modifier =
      GlanceModifier.fillMaxSize()
        .background(ColorProvider(Color(0xFFFFFFFF)))
        .padding(12.dp),
  ) {
    Row(
      modifier = GlanceModifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        title,
        modifier = GlanceModifier.defaultWeight(),
        style =
          TextStyle(
            color = ColorProvider(Color(0xFF32302C)),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
          ),
      )
      // Building the create intent needs a subdomain, so the button is hidden when subdomain is
      // null or blank, not only when unconfigured.
      if (!unconfigured && !subdomain.isNullOrBlank()) {
        Text(
          "+",
          modifier =
            GlanceModifier.clickable(actionStartActivity(WidgetUi.createIntent(subdomain, starCreate)))
              .padding(4.dp),
          style =
            TextStyle(
              color = ColorProvider(Color(0xFF2383E2)),
              fontSize = 20.sp,
              fontWeight = FontWeight.Bold,
            ),
        )
      }
    }
    Spacer(modifier = GlanceModifier.height(8.dp))
    // The unconfigured prompt takes priority over the empty message, and emptiness is checked on
    // the full rows rather than the height-limited slice.
    if (unconfigured) {
      Text(
        "Выберите команду",
        style = TextStyle(color = ColorProvider(Color(0xFF757575)), fontSize = 13.sp),
      )
    } else if (rows.isEmpty()) {
      Text(
        "Пока пусто",
        style = TextStyle(color = ColorProvider(Color(0xFF757575)), fontSize = 13.sp),
      )
    } else {
      // Each title is clipped to one line and opens its own document from its url and the
      // subdomain.
      slice.forEach { row ->
        Text(
          row.title,
          modifier =
            GlanceModifier.fillMaxWidth()
              .padding(vertical = 6.dp)
              .clickable(
                actionStartActivity(WidgetUi.openDocIntent(row.url, subdomain)),
              ),
          style =
            TextStyle(
              color = ColorProvider(Color(0xFF32302C)),
              fontSize = 13.sp,
            ),
          maxLines = 1,
        )
      }
    }
  }
}

@Composable
fun WidgetDocumentContent(doc: WidgetDocRow?, subdomain: String?, unconfigured: Boolean) {
  // A parse failure on a malformed color string falls back to the same light gray used when no
  // cover color is set.
  val bg =
    try {
      // A null doc makes the safe call yield null, which counts as blank, so the non-null
      // assertions below run only when doc and coverColor both exist.
      if (!doc?.coverColor.isNullOrBlank()) {
        // Cover colors may be stored without the leading '#'
        Color(android.graphics.Color.parseColor(doc!!.coverColor!!.let { if (it.startsWith("#")) it else "#$it" }))
      } else {
        Color(0xFFF3F3F3)
      }
    } catch (_: Exception) {
      Color(0xFFF3F3F3)
    }
  Column(
    modifier =
      GlanceModifier.fillMaxSize()
        .background(ColorProvider(bg))
        .padding(12.dp)
        .let {
          // The whole tile is a single click target, attached only when a configured document
          // exists.
          if (!unconfigured && doc != null) {
            it.clickable(actionStartActivity(WidgetUi.openDocIntent(doc.url, subdomain)))
          } else {
            it
          }
        },
    verticalAlignment = Alignment.CenterVertically,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    if (unconfigured || doc == null) {
      Text(
        "Выберите документ",
        style = TextStyle(color = ColorProvider(Color(0xFF757575)), fontSize = 13.sp),
      )
    } else {
      Text(
        doc.title,
        style =
          TextStyle(
            color = ColorProvider(Color(0xFF32302C)),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
          ),
        maxLines = 3,
      )
    }
  }
}
