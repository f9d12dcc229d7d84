/*
 * Recolors the navigation bar from JS. The bridge method parses the color on the UI thread, then
 * paints the activity's root window and any dialog windows found. It paints once at once and once
 * more after the decor view's next message. Dialog windows come from reading a platform view list
 * through reflection and keeping those whose context leads back to the same activity. Parse or
 * reflection failures do less work rather than throw.
 */
package com.lordefen.systembars

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Sets the Android navigation bar background color and the light
 * navigation-bar appearance flag on the current activity's windows.
 *
 * The activity isn't checked for `isFinishing`; the runnable operates on
 * whatever activity was current when the call was made.
 */
class SystemBarsModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "SystemBars"

  /**
   * Apply `colorHex` to the navigation bar color across all windows owned
   * by the current activity — its root window and any dialog windows
   * (such as those backing a React Native `Modal`).
   *
   * `lightButtons` is passed to the insets controller as the
   * light-navigation-bars appearance flag.
   */
  @ReactMethod
  fun setNavigationBar(colorHex: String, lightButtons: Boolean) {
    // With no current activity the call is dropped, and the color is not kept for later.
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread {
      // A string that `Color.parseColor` rejects ends the runnable before any window changes, and
      // nothing is reported back to JS.
      val color =
        try {
          Color.parseColor(colorHex)
        } catch (_: IllegalArgumentException) {
          return@runOnUiThread
        } catch (_: StringIndexOutOfBoundsException) {
          return@runOnUiThread
        }

      applyToActivityWindows(activity, color, lightButtons)

      // Re-apply once more from the decor view's message queue to cover
      // windows added after this call.
      activity.window.decorView.post {
        applyToActivityWindows(activity, color, lightButtons)
      }
    }
  }

  private fun applyToActivityWindows(activity: Activity, color: Int, lightButtons: Boolean) {
    applyToWindow(activity.window, color, lightButtons)
    dialogWindowsFor(activity).forEach { window ->
      applyToWindow(window, color, lightButtons)
    }
  }

  private fun applyToWindow(window: Window, color: Int, lightButtons: Boolean) {
    // Each window gets the color, then opts back into fitting system windows so content sits above
    // the bar rather than behind it, then gets the appearance flag.
    @Suppress("DEPRECATION")
    window.navigationBarColor = color
    // Disable the system nav-bar contrast scrim so the exact color shows.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
    }
    @Suppress("DEPRECATION")
    WindowCompat.setDecorFitsSystemWindows(window, true)
    // Only the navigation-bar appearance flag is set on this controller; the status-bar appearance
    // is left untouched.
    WindowInsetsControllerCompat(window, window.decorView).apply {
      isAppearanceLightNavigationBars = lightButtons
    }
  }

  /**
   * Enumerate the dialog windows owned by `activity`. Reads the private
   * `WindowManagerGlobal.mViews` list via reflection, resolves each view's
   * window, and keeps those that belong to the activity other than its
   * root window.
   */
  private fun dialogWindowsFor(activity: Activity): List<Window> {
    return try {
      // The list comes from a process-wide singleton and can hold windows of other activities,
      // which is why each one's ownership is checked below.
      val wmgClass = Class.forName("android.view.WindowManagerGlobal")
      val wmInstance = wmgClass.getMethod("getInstance").invoke(null)
      val viewsField = wmgClass.getDeclaredField("mViews").apply { isAccessible = true }
      @Suppress("UNCHECKED_CAST")
      val views = viewsField.get(wmInstance) as List<View>

      // The set drops a window reached through more than one view and keeps the list's order.
      val seen = LinkedHashSet<Window>()
      for (view in views) {
        // The window a root view renders into, resolved via reflection.
        val w = windowFromDecor(view) ?: continue
        // Skip the activity's own window and any sibling window that
        // doesn't actually belong to this activity.
        if (w === activity.window) continue
        if (!belongsToActivity(w, activity)) continue
        seen.add(w)
      }
      seen.toList()
    } catch (_: Throwable) {
      // Reflection failures yield no dialog windows.
      emptyList()
    }
  }

  private fun windowFromDecor(decorView: View): Window? {
    return try {
      // `getDeclaredMethod` looks only at the view's exact runtime class, so a class without its
      // own `getWindow` falls through to the field; if both fail, the view is skipped.
      val getWindow = decorView.javaClass.getDeclaredMethod("getWindow")
      getWindow.isAccessible = true
      getWindow.invoke(decorView) as? Window
    } catch (_: Throwable) {
      // Fall back to the `mWindow` field.
      try {
        val f = decorView.javaClass.getDeclaredField("mWindow")
        f.isAccessible = true
        f.get(decorView) as? Window
      } catch (_: Throwable) {
        null
      }
    }
  }

  private fun belongsToActivity(window: Window, activity: Activity): Boolean {
    // Walk the window's context wrapper chain; the first activity found
    // decides ownership.
    var ctx = window.context
    while (ctx is ContextWrapper) {
      // The first Activity in the chain decides, so a wrapped context of this activity matches,
      // but one that reaches a different activity first does not.
      if (ctx is Activity) return ctx === activity
      ctx = ctx.baseContext
    }
    // A chain with no activity at all, such as an application context, counts as not owned.
    return false
  }
}
