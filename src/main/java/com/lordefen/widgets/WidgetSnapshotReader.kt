/*
 * Reads widget data stored as JSON text by LordefenBridgeStorage. readTeams parses a team array, and
 * readSnapshot picks one subdomain's object and turns its favorites, recents and documents arrays
 * into rows through parseDocs. A parse failure gives an empty list or null instead of an
 * exception.
 */
package com.lordefen.widgets

import android.content.Context
import com.lordefen.bridge.LordefenBridgeStorage
import org.json.JSONArray
import org.json.JSONObject

object WidgetSnapshotReader {
  fun readTeams(context: Context): List<WidgetTeamRow> {
    val json = LordefenBridgeStorage(context).readWidgetTeamsJson()
    return try {
      val arr = JSONArray(json)
      val out = mutableListOf<WidgetTeamRow>()
      for (i in 0 until arr.length()) {
        // Elements that are not objects, and entries with an empty subdomain, are skipped.
        val o = arr.optJSONObject(i) ?: continue
        val sub = o.optString("subdomain")
        if (sub.isEmpty()) continue
        out.add(
          WidgetTeamRow(
            subdomain = sub,
            name = o.optString("name").ifEmpty { null },
          ),
        )
      }
      out
    } catch (_: Exception) {
      emptyList()
    }
  }

  fun readSnapshot(context: Context, subdomain: String): WidgetSnapshotData? {
    if (subdomain.isEmpty()) return null
    val json = LordefenBridgeStorage(context).readWidgetSnapshotsJson()
    return try {
      val root = JSONObject(json)
      // A missing subdomain key gives null, while missing arrays inside a found snapshot give
      // empty lists.
      val o = root.optJSONObject(subdomain) ?: return null
      WidgetSnapshotData(
        favorites = parseDocs(o.optJSONArray("favorites")),
        recents = parseDocs(o.optJSONArray("recents")),
        documents = parseDocs(o.optJSONArray("documents")),
      )
    } catch (_: Exception) {
      null
    }
  }

  private fun parseDocs(arr: JSONArray?): List<WidgetDocRow> {
    if (arr == null) return emptyList()
    val out = mutableListOf<WidgetDocRow>()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      val id = o.optString("id")
      // Rows without an id or url are dropped; an empty title takes a fixed placeholder, and an
      // empty icon or coverColor becomes null.
      val title = o.optString("title").ifEmpty { "Без названия" }
      val url = o.optString("url")
      if (id.isEmpty() || url.isEmpty()) continue
      out.add(
        WidgetDocRow(
          id = id,
          title = title,
          url = url,
          icon = o.optString("icon").ifEmpty { null },
          coverColor = o.optString("coverColor").ifEmpty { null },
        ),
      )
    }
    return out
  }
}
