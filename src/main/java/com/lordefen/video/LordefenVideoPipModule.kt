/*
 * Starts the player activity from JS on top of the current activity, passing the URL and the start
 * position.
 */
package com.lordefen.video

import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Bridge entry point that opens [VideoPipActivity] for a video URL at the
 * given playback position.
 */
class LordefenVideoPipModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "LordefenVideoPip"

  @ReactMethod
  fun enter(src: String, positionSeconds: Double) {
    if (src.isBlank()) return
    val activity = reactContext.currentActivity ?: return
    val intent = Intent(activity, VideoPipActivity::class.java).apply {
      putExtra(VideoPipActivity.EXTRA_URL, src)
      // Seconds become truncated milliseconds, e.g. 12.3456 s gives 12345 ms; a blank src or no
      // current activity starts nothing.
      putExtra(VideoPipActivity.EXTRA_POSITION_MS, (positionSeconds * 1000.0).toLong())
    }
    activity.startActivity(intent)
  }
}
