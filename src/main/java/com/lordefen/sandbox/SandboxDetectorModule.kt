/*
 * Registers a bridge module whose constants are handed to JS; `isSandbox` is a fixed value, so
 * nothing here inspects the device.
 */
package com.lordefen.sandbox

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Exposes an `isSandbox` constant to JS; always `false` on Android.
 */
class SandboxDetectorModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "SandboxDetector"

  override fun getConstants(): Map<String, Any> = mapOf(
    "isSandbox" to false,
  )
}
