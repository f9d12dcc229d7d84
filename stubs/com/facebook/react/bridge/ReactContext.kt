/*
 * Stand-in for React Native's ReactContext and ReactApplicationContext: the running context holds
 * the native modules by name and records the device events sent to JavaScript, so that a run can
 * see them.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import com.facebook.react.modules.core.DeviceEventManagerModule

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val nativeModules = LinkedHashMap<String, NativeModule>()
  private var resumedActivity: Activity? = null

  /** Each device event sent to JavaScript, as its name and payload, in order. */
  val deviceEvents: MutableList<Pair<String, Any?>> = mutableListOf()

  val currentActivity: Activity?
    get() = resumedActivity

  init {
    (base.applicationContext as Application).registerActivityLifecycleCallbacks(
      object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
          resumedActivity = activity
        }

        override fun onActivityDestroyed(activity: Activity) {
          if (resumedActivity === activity) resumedActivity = null
        }

        override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) = Unit

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
      },
    )
  }

  fun addNativeModule(module: NativeModule) {
    nativeModules[module.getName()] = module
    module.initialize()
  }

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]

  fun emitDeviceEvent(eventName: String, params: Any? = null) {
    deviceEvents.add(eventName to params)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getJSModule(jsInterface: Class<T>): T =
    object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) = emitDeviceEvent(eventName, data)
    } as T
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
