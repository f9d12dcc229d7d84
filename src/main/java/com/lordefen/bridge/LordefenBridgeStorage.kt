/*
 * Keeps the bridge's share, share-extension and widget state in one private SharedPreferences
 * file, each group under its own fixed keys. Each save/read/clear trio works on its own group of
 * keys, and a read returns null or a default whenever a required key is absent, empty or
 * unparsable. Collections, widget teams, snapshots and the pending action are stored as JSON
 * strings and turned back into plain Kotlin maps and lists by the recursive converters at the
 * bottom. Most writes use apply, which is asynchronous; the two pending-widget-action writes use
 * commit.
 */
package com.lordefen.bridge

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists bridge state (pending shares, share extension context and widget
 * data) to SharedPreferences so it survives process restarts.
 */
class LordefenBridgeStorage(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A blank or null title removes any earlier title, so a new share is never read back with the
     * previous share's title; apply makes the write asynchronous.
     */
    fun savePendingShare(type: String, value: String, title: String?) {
        val editor = prefs.edit()
            .putString(KEY_PENDING_TYPE, type)
            .putString(KEY_PENDING_VALUE, value)
        if (!title.isNullOrBlank()) {
            editor.putString(KEY_PENDING_TITLE, title)
        } else {
            editor.remove(KEY_PENDING_TITLE)
        }
        editor.apply()
    }

    /**
     * Both type and value must be present and non-empty, so a share saved as type "url" with value
     * "" reads back as null; the title is added only when it is non-blank.
     */
    fun readPendingShare(): Map<String, String>? {
        val type = prefs.getString(KEY_PENDING_TYPE, null) ?: return null
        val value = prefs.getString(KEY_PENDING_VALUE, null) ?: return null
        if (type.isEmpty() || value.isEmpty()) return null
        val title = prefs.getString(KEY_PENDING_TITLE, null)
        val result = mutableMapOf("type" to type, "value" to value)
        if (!title.isNullOrBlank()) result["title"] = title
        return result
    }

    fun clearPendingShare() {
        prefs.edit()
            .remove(KEY_PENDING_TYPE)
            .remove(KEY_PENDING_VALUE)
            .remove(KEY_PENDING_TITLE)
            .apply()
    }

    /**
     * On Android, putString with a null value acts as remove, so a missing or non-string field
     * deletes its stored key and readShareExtensionContext then returns null for the whole
     * context.
     */
    fun saveShareExtensionContext(context: Map<String, Any?>) {
        // Collections are stored as a JSON string: a list is serialised,
        // a string is kept as-is, anything else becomes an empty array.
        val collectionsValue = context["collections"]
        val collectionsJson = when (collectionsValue) {
            is List<*> -> JSONArray(collectionsValue).toString()
            is String -> collectionsValue
            else -> "[]"
        }
        prefs.edit()
            .putString(KEY_CTX_SUBDOMAIN, context["subdomain"] as? String)
            .putString(KEY_CTX_BASE_URL, context["baseUrl"] as? String)
            .putString(KEY_CTX_TOKEN, context["token"] as? String)
            .putString(KEY_CTX_BASENAME, context["basename"] as? String)
            .putString(KEY_CTX_COLLECTIONS, collectionsJson)
            .apply()
    }

    fun clearShareExtensionContext() {
        prefs.edit()
            .remove(KEY_CTX_SUBDOMAIN)
            .remove(KEY_CTX_BASE_URL)
            .remove(KEY_CTX_TOKEN)
            .remove(KEY_CTX_BASENAME)
            .remove(KEY_CTX_COLLECTIONS)
            .apply()
    }

    /**
     * All four string fields are required and must be non-empty, or the whole context is null;
     * collections are optional and fall back to an empty list.
     */
    fun readShareExtensionContext(): Map<String, Any?>? {
        val subdomain = prefs.getString(KEY_CTX_SUBDOMAIN, null) ?: return null
        val baseUrl = prefs.getString(KEY_CTX_BASE_URL, null) ?: return null
        val token = prefs.getString(KEY_CTX_TOKEN, null) ?: return null
        val basename = prefs.getString(KEY_CTX_BASENAME, null) ?: return null
        if (subdomain.isEmpty() || baseUrl.isEmpty() || token.isEmpty() || basename.isEmpty()) {
            return null
        }
        val collectionsList = mutableListOf<Any?>()
        val arr = readJsonArray(KEY_CTX_COLLECTIONS)
        for (i in 0 until arr.length()) {
            // Only JSON object entries survive, so a stored [{"id":1},"x"] yields one map; a
            // collections string that is not a valid array gives an empty list through
            // readJsonArray.
            val item = arr.optJSONObject(i) ?: continue
            collectionsList.add(jsonObjectToMap(item))
        }
        return mapOf(
            "subdomain" to subdomain,
            "baseUrl" to baseUrl,
            "token" to token,
            "basename" to basename,
            "collections" to collectionsList,
        )
    }

    fun saveImportAsLink(asLink: Boolean) {
        prefs.edit().putBoolean(KEY_IMPORT_AS_LINK, asLink).apply()
    }

    /**
     * Defaults to true when no value has ever been saved.
     */
    fun readImportAsLink(): Boolean = prefs.getBoolean(KEY_IMPORT_AS_LINK, true)

    // -- Widgets ----------------------------------------------------------

    /**
     * Persist (or replace) a single team's widget snapshot. The team entry
     * is keyed by its subdomain; the snapshot is stored as-is under the same
     * subdomain in the snapshots map.
     */
    fun saveWidgetPayload(team: Map<String, Any?>, snapshot: Any?) {
        // Without a non-empty subdomain or with a null snapshot, the call changes nothing.
        val subdomain = team["subdomain"] as? String
        if (subdomain.isNullOrEmpty() || snapshot == null) return

        val teamsArray = readJsonArray(KEY_WIDGET_TEAMS)

        // Replace prior entry for this subdomain (or append).
        val nextTeams = JSONArray()
        var replaced = false
        for (i in 0 until teamsArray.length()) {
            val existing = teamsArray.optJSONObject(i) ?: continue
            // Every stored entry with a matching subdomain is replaced, and non-object entries are
            // dropped; with stored [{a},{b}], saving team b gives [{a},{new b}], while saving c
            // gives [{a},{b},{c}].
            if (existing.optString("subdomain") == subdomain) {
                nextTeams.put(JSONObject(team))
                replaced = true
            } else {
                nextTeams.put(existing)
            }
        }
        if (!replaced) nextTeams.put(JSONObject(team))

        val snapshots = readJsonObject(KEY_WIDGET_SNAPSHOTS)
        // Overwrites any earlier snapshot for this subdomain, so the snapshots map always holds
        // one value per subdomain.
        snapshots.put(subdomain, toJsonValue(snapshot))

        // Teams and snapshots go into a single edit, so both keys are updated together.
        prefs.edit()
            .putString(KEY_WIDGET_TEAMS, nextTeams.toString())
            .putString(KEY_WIDGET_SNAPSHOTS, snapshots.toString())
            .apply()
    }

    /** Raw JSON string for the persisted teams array. */
    fun readWidgetTeamsJson(): String = prefs.getString(KEY_WIDGET_TEAMS, "[]") ?: "[]"

    /** Raw JSON string for the persisted snapshots map (subdomain -> snapshot). */
    fun readWidgetSnapshotsJson(): String = prefs.getString(KEY_WIDGET_SNAPSHOTS, "{}") ?: "{}"

    // -- Pending widget action -------------------------------------------

    /**
     * Persist a pending widget action. Written synchronously (commit, not
     * apply) so the value is on disk before this call returns.
     */
    fun savePendingWidgetAction(action: Map<String, Any?>) {
        val json = JSONObject(action).toString()
        prefs.edit()
            .putString(KEY_WIDGET_PENDING_ACTION, json)
            .commit()
    }

    /** Read the persisted pending action, if any. Returns null when absent or unparsable. */
    fun readPendingWidgetAction(): Map<String, Any?>? {
        val raw = prefs.getString(KEY_WIDGET_PENDING_ACTION, null) ?: return null
        return try {
            jsonObjectToMap(JSONObject(raw))
        } catch (_: Exception) {
            null
        }
    }

    /** Drop the persisted pending action. */
    fun clearPendingWidgetAction() {
        prefs.edit().remove(KEY_WIDGET_PENDING_ACTION).commit()
    }

    /**
     * An absent or malformed value gives an empty array, so callers can loop over the result
     * without null checks.
     */
    private fun readJsonArray(key: String): JSONArray {
        val raw = prefs.getString(key, null) ?: return JSONArray()
        return try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * Same fallback as readJsonArray, giving an empty object when the value is absent or
     * malformed.
     */
    private fun readJsonObject(key: String): JSONObject {
        val raw = prefs.getString(key, null) ?: return JSONObject()
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /**
     * Maps and lists become JSONObject/JSONArray, primitives pass through, and anything
     * JSONObject.wrap cannot handle is stored as JSON null.
     */
    private fun toJsonValue(value: Any?): Any {
        return when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject(value)
            is List<*> -> JSONArray(value)
            is Boolean, is Number, is String -> value
            else -> JSONObject.wrap(value) ?: JSONObject.NULL
        }
    }

    /**
     * Recursively rebuilds plain Kotlin values: nested objects become maps, arrays become lists
     * and JSON null becomes Kotlin null.
     */
    private fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = when (val value = obj.get(key)) {
                JSONObject.NULL -> null
                is JSONObject -> jsonObjectToMap(value)
                is JSONArray -> jsonArrayToList(value)
                else -> value
            }
        }
        return result
    }

    /**
     * Mirror of jsonObjectToMap for arrays; it keeps element order and the two functions recurse
     * into each other for nested data.
     */
    private fun jsonArrayToList(arr: JSONArray): List<Any?> {
        val list = mutableListOf<Any?>()
        for (i in 0 until arr.length()) {
            list.add(
                when (val value = arr.get(i)) {
                    JSONObject.NULL -> null
                    is JSONObject -> jsonObjectToMap(value)
                    is JSONArray -> jsonArrayToList(value)
                    else -> value
                },
            )
        }
        return list
    }

    companion object {
        /**
         * Unlike the key constants below, the file name is not private.
         */
        const val PREFS_NAME = "lordefen_bridge"

        private const val KEY_PENDING_TYPE = "pendingShareType"
        private const val KEY_PENDING_VALUE = "pendingShareValue"
        private const val KEY_PENDING_TITLE = "pendingShareTitle"

        private const val KEY_CTX_SUBDOMAIN = "shareExtensionSubdomain"
        private const val KEY_CTX_BASE_URL = "shareExtensionBaseUrl"
        private const val KEY_CTX_TOKEN = "shareExtensionToken"
        private const val KEY_CTX_BASENAME = "shareExtensionBasename"
        private const val KEY_CTX_COLLECTIONS = "shareExtensionCollections"

        private const val KEY_IMPORT_AS_LINK = "shareExtensionImportAsLink"

        private const val KEY_WIDGET_TEAMS = "widget.teams"
        private const val KEY_WIDGET_SNAPSHOTS = "widget.snapshots"
        private const val KEY_WIDGET_PENDING_ACTION = "widget.pendingAction"
    }
}
