/*
 * Stand-in for the PackageList that React Native's autolinking generates. No autolinked library
 * brings native modules of its own into the stand-in host, so the list starts empty.
 */
package com.facebook.react

class PackageList(private val reactNativeHost: ReactNativeHost) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
