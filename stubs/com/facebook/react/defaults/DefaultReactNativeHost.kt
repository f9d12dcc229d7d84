/*
 * Stand-in for React Native's DefaultReactNativeHost: the settings of the new architecture.
 */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean = false

  open val isHermesEnabled: Boolean = true
}
