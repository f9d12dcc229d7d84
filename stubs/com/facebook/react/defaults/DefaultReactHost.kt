/*
 * Stand-in for React Native's DefaultReactHost: one host per ReactNativeHost. Starting it builds the
 * React context from the host's packages and creates and initialises each native module, as the
 * runtime would before JavaScript runs.
 */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

object DefaultReactHost {
  private var host: ReactHost? = null
  private var hostOwner: ReactNativeHost? = null

  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
    host?.takeIf { hostOwner === reactNativeHost } ?: object : ReactHost {
      override var currentReactContext: ReactContext? = null

      override fun start() {
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        for (reactPackage in reactNativeHost.getPackages()) {
          reactPackage.createNativeModules(reactContext).forEach(reactContext::addNativeModule)
        }
        currentReactContext = reactContext
      }
    }.also {
      host = it
      hostOwner = reactNativeHost
    }
}
