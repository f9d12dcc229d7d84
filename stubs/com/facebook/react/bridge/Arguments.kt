/*
 * Stand-in for React Native's Arguments: makes the maps handed to JavaScript.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>?): WritableMap = JavaOnlyMap(HashMap(map.orEmpty()))
}
