/*
 * Stand-in for react-native-bootsplash's RNBootSplash: init applies the boot theme to the
 * activity; the JavaScript that hides the splash does not run here.
 */
package com.zoontek.rnbootsplash

import android.app.Activity

object RNBootSplash {
  @JvmStatic
  fun init(activity: Activity, themeResId: Int) {
    activity.setTheme(themeResId)
  }
}
