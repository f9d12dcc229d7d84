/*
 * Handles a widget tap. It reads the action type, subdomain, url and star flag from the launching
 * intent, builds a JSON action when the required fields are present, and stores it under one
 * shared-preferences key. It then brings MainActivity to the front. The key holds one action, so
 * each save replaces the previous value. Invalid or unknown taps save nothing but still open
 * MainActivity.
 */
package com.lordefen.widgets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.lordefen.MainActivity
import com.lordefen.bridge.LordefenBridgeStorage
import org.json.JSONObject

/**
 * Invisible activity, запускаемая тапом по виджету. Записывает action в shared prefs
 * `lordefen_bridge`, затем запускает MainActivity в фокус.
 */
class WidgetActionActivity : Activity() {

  companion object {
    const val EXTRA_TYPE = "type" // "create" | "document"
    const val EXTRA_SUBDOMAIN = "subdomain"
    const val EXTRA_URL = "url"
    const val EXTRA_STAR = "star" // used with TYPE_CREATE
    const val TYPE_CREATE = "create"
    const val TYPE_DOCUMENT = "document"
    private const val TAG = "LordefenWidgetAction"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val type = intent?.getStringExtra(EXTRA_TYPE)
    // Null extras become empty strings and whitespace is trimmed, so the emptiness checks below
    // reject both missing and whitespace-only values.
    val subdomain = intent?.getStringExtra(EXTRA_SUBDOMAIN)?.trim().orEmpty()
    val url = intent?.getStringExtra(EXTRA_URL)?.trim().orEmpty()
    val star = intent?.getBooleanExtra(EXTRA_STAR, false) ?: false

    Log.i(TAG, "onCreate type=$type subdomain=$subdomain star=$star urlLen=${url.length}")

    when (type) {
      // A create action needs only a subdomain; star defaults to false when the extra is absent.
      TYPE_CREATE -> if (subdomain.isNotEmpty()) {
        val payload = JSONObject()
          .put("type", TYPE_CREATE)
          .put("subdomain", subdomain)
          .put("star", star)
        saveAction(payload)
      } else {
        Log.w(TAG, "create missing subdomain")
      }
      // A document action needs both subdomain and url; if either is empty, nothing is saved.
      TYPE_DOCUMENT -> if (subdomain.isNotEmpty() && url.isNotEmpty()) {
        val payload = JSONObject()
          .put("type", TYPE_DOCUMENT)
          .put("subdomain", subdomain)
          .put("url", url)
        saveAction(payload)
      } else {
        Log.w(TAG, "document missing subdomain/url")
      }
      else -> Log.w(TAG, "unknown type=$type extras=${intent?.extras}")
    }

    val launch = Intent(this, MainActivity::class.java).apply {
      // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and removes activities
      // above it instead of creating a new instance. NEW_TASK lets it start from a widget-launched
      // context.
      addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      )
    }
    startActivity(launch)
    // Finishing right away keeps this invisible activity out of the back stack.
    finish()
  }

  private fun saveAction(payload: JSONObject) {
    // commit writes synchronously and returns whether the write succeeded, so the action is
    // persisted before MainActivity is started.
    val ok = getSharedPreferences(LordefenBridgeStorage.PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString("widget.pendingAction", payload.toString())
      .commit()
    Log.i(TAG, "saved pendingAction ok=$ok payload=$payload")
  }
}
