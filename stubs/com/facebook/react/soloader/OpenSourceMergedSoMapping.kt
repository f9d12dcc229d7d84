/*
 * Stand-in for React Native's OpenSourceMergedSoMapping. No React Native library is merged into
 * another on this JVM, so each name maps to itself and has no JNI_OnLoad to call.
 */
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
  override fun mapLibName(input: String): String = input

  override fun invokeJniOnload(libraryName: String) = Unit
}
