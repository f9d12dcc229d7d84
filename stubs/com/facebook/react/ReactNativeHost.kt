/*
 * Stand-in for React Native's ReactNativeHost: the packages and settings the host is built from.
 */
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(val application: Application) {
  abstract fun getPackages(): List<ReactPackage>

  open fun getJSMainModuleName(): String = "index.android"

  abstract fun getUseDeveloperSupport(): Boolean
}
