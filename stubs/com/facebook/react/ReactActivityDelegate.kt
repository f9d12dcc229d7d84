/*
 * Stand-in for React Native's ReactActivityDelegate: starts the application's React host and shows
 * the root view of the main component. JavaScript does not run here, so the root stays empty.
 */
package com.facebook.react

import android.widget.FrameLayout

open class ReactActivityDelegate(
  private val activity: ReactActivity,
  val mainComponentName: String?,
) {
  open fun onCreate() {
    activity.reactHost?.start()
    val root = FrameLayout(activity)
    root.tag = mainComponentName
    activity.setContentView(root)
  }
}
