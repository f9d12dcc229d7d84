/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint. The native libraries it loads
 * cannot run on this JVM; load() records that the new architecture is on.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    fabricEnabled = true
  }
}
