/*
 * Stand-in for React Native's JavaOnlyMap: a map held on the Java side alone.
 */
package com.facebook.react.bridge

class JavaOnlyMap(private val values: HashMap<String, Any?> = HashMap()) : WritableMap {
  override fun toHashMap(): HashMap<String, Any?> = HashMap(values)

  override fun putNull(key: String) {
    values[key] = null
  }

  override fun putString(key: String, value: String?) {
    values[key] = value
  }
}
