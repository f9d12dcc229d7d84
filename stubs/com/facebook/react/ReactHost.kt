/*
 * Stand-in for React Native's ReactHost: it starts the React context that the activity runs in.
 */
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()
}
