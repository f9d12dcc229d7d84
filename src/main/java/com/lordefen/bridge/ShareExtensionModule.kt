/*
 * Exposes native storage and widget refresh to JavaScript under the name ShareExtensionBridge.
 * Each method resolves its promise with null or a map on success. When storage or reloading
 * throws, it rejects with its own error code, so script code can tell which step failed. Pending
 * shares and pending widget actions are read and cleared by separate calls, so the caller decides
 * when a handled value is removed.
 */
package com.lordefen.bridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.lordefen.widgets.WidgetReloader

class ShareExtensionModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Every read and write in this module goes through this single storage object, created from the
   * React context.
   */
  private val storage = LordefenBridgeStorage(reactContext)

  override fun getName(): String = "ShareExtensionBridge"

  @ReactMethod
  fun getPendingShare(promise: Promise) {
    try {
      val pending = storage.readPendingShare()
      // Resolves null when nothing is stored; otherwise the stored map is converted to a native
      // map for the JavaScript side.
      if (pending == null) promise.resolve(null) else promise.resolve(Arguments.makeNativeMap(pending))
    } catch (error: Exception) {
      promise.reject("pending_share_read_failed", error)
    }
  }

  @ReactMethod
  fun clearPendingShare(promise: Promise) {
    try {
      storage.clearPendingShare()
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("pending_share_clear_failed", error)
    }
  }

  @ReactMethod
  fun updateShareExtensionContext(context: ReadableMap?, promise: Promise) {
    // A missing map is rejected up front rather than saved as an empty context.
    if (context == null) {
      promise.reject("share_extension_context_invalid", "Context is required")
      return
    }
    try {
      storage.saveShareExtensionContext(context.toHashMap())
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("share_extension_context_save_failed", error)
    }
  }

  @ReactMethod
  fun clearShareExtensionContext(promise: Promise) {
    try {
      storage.clearShareExtensionContext()
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("share_extension_context_clear_failed", error)
    }
  }

  @ReactMethod
  fun updateWidgetSnapshots(payload: ReadableMap?, promise: Promise) {
    if (payload == null) {
      promise.reject("widget_payload_invalid", "Payload is required")
      return
    }
    try {
      val map = payload.toHashMap()
      @Suppress("UNCHECKED_CAST")
      val team = (map["team"] as? Map<String, Any?>) ?: emptyMap()
      storage.saveWidgetPayload(team, map["snapshot"])
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("widget_payload_save_failed", error)
    }
  }

  @ReactMethod
  fun reloadWidgetTimelines(promise: Promise) {
    try {
      WidgetReloader.reloadAll(reactApplicationContext)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("widget_reload_failed", error)
    }
  }

  @ReactMethod
  fun getPendingWidgetAction(promise: Promise) {
    try {
      val pending = storage.readPendingWidgetAction()
      if (pending == null) promise.resolve(null) else promise.resolve(Arguments.makeNativeMap(pending))
    } catch (error: Exception) {
      promise.reject("pending_widget_action_read_failed", error)
    }
  }

  @ReactMethod
  fun clearPendingWidgetAction(promise: Promise) {
    try {
      storage.clearPendingWidgetAction()
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("pending_widget_action_clear_failed", error)
    }
  }
}
