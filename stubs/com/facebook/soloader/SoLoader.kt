/*
 * Stand-in for SoLoader. The served library needs the app's native library folder, which this JVM
 * host does not have, and React Native's native libraries cannot load here, so init only keeps the
 * name mapping that later loads would use.
 */
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping {
  fun mapLibName(input: String): String

  fun invokeJniOnload(libraryName: String)
}

object SoLoader {
  var externalSoMapping: ExternalSoMapping? = null
    private set

  @JvmStatic
  fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
    this.externalSoMapping = externalSoMapping
  }
}
