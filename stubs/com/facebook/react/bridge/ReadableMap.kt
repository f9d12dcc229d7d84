/*
 * Stand-in for React Native's ReadableMap and WritableMap: the maps that cross between
 * JavaScript and native code.
 */
package com.facebook.react.bridge

interface ReadableMap {
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putNull(key: String)

  fun putString(key: String, value: String?)
}
