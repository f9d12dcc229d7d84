package com.lordefen

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

/** Keeps how a native method answered, as the JavaScript side would see it. */
class TestPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = (value as? ReadableMap)?.toHashMap() ?: value
  }

  override fun reject(code: String, message: String?) {
    settled = true
    this.code = code
  }

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
}
