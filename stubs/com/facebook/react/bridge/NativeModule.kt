/*
 * Stand-in for React Native's NativeModule: a module that JavaScript reaches by its name.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun initialize()

  fun invalidate()
}
