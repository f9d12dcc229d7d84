/*
 * Configures the process-wide React Native host: autolinked packages plus five local native
 * packages, the index entry module, the new architecture and Hermes turned on, and developer
 * support turned off. At startup it initialises native library loading, installs an asset
 * interceptor built on the cache directory as the WebView client's request interceptor, and then
 * loads the new-architecture entry point.
 */
package com.lordefen

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.reactnativecommunity.webview.RNCWebViewClient
import com.lordefen.bridge.ShareExtensionPackage
import com.lordefen.orientation.LordefenOrientationPackage
import com.lordefen.sandbox.SandboxDetectorPackage
import com.lordefen.systembars.SystemBarsPackage
import com.lordefen.video.LordefenVideoPipPackage
import com.lordefen.webview.LordefenAssetInterceptor

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        PackageList(this).packages.apply {
          add(SandboxDetectorPackage())
          add(ShareExtensionPackage())
          add(SystemBarsPackage())
          add(LordefenOrientationPackage())
          add(LordefenVideoPipPackage())
        }

      override fun getJSMainModuleName(): String = "index"

      // Developer support is off, so the JavaScript bundle is loaded from the app rather than from
      // a development server.
      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = true

      override val isHermesEnabled: Boolean = true
    }

  /**
   * This is a getter, so every access calls getDefaultReactHost again with the same
   * reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Must run before DefaultNewArchitectureEntryPoint.load(), which depends on native libraries
    // being loadable.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    RNCWebViewClient.requestInterceptor = LordefenAssetInterceptor(cacheDir)
    DefaultNewArchitectureEntryPoint.load()
  }
}
