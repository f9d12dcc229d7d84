/*
 * Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to the running
 * React context.
 */
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  val reactApplicationContext: ReactApplicationContext,
) : NativeModule {
  open fun getConstants(): Map<String, Any?>? = null

  override fun initialize() = Unit

  override fun invalidate() = Unit
}
