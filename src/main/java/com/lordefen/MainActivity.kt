/*
 * Runs the React Native root component and sends the LordefenWidgetPending device event to
 * JavaScript on every resume and every new intent. Creation sets up the boot splash, starts React
 * without restored state, then reloads widgets. The two later callbacks share one emitter, which
 * logs and drops the event when no React context exists yet.
 */
package com.lordefen

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.lordefen.widgets.WidgetReloader
import com.zoontek.rnbootsplash.RNBootSplash

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "Lordefen"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled,
    )

  override fun onCreate(savedInstanceState: Bundle?) {
    RNBootSplash.init(this, R.style.BootTheme)
    Log.i(TAG, "onCreate: savedInstanceState=${if (savedInstanceState != null) "present" else "null"}")
    // Passing null means any saved instance state is not given to the superclass; the log line
    // above still records whether one existed.
    super.onCreate(null)
    WidgetReloader.reloadAll(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    emitWidgetPendingCheck()
  }

  override fun onResume() {
    super.onResume()
    // Posted to the view's message queue, so the event is sent after onResume has returned rather
    // than inside it.
    window.decorView.post { emitWidgetPendingCheck() }
  }

  private fun emitWidgetPendingCheck() {
    try {
      val context = reactHost?.currentReactContext ?: run {
        Log.w(TAG, "emit $EVENT_WIDGET_PENDING skipped: no ReactContext")
        return
      }
      context.emitDeviceEvent(EVENT_WIDGET_PENDING)
      Log.i(TAG, "emitted $EVENT_WIDGET_PENDING")
    } catch (e: Exception) {
      Log.w(TAG, "emit $EVENT_WIDGET_PENDING failed: ${e.message}")
    }
  }

  companion object {
    private const val TAG = "LordefenMain"
    const val EVENT_WIDGET_PENDING = "LordefenWidgetPending"
  }
}
