/*
 * Stand-in for React Native's DeviceEventManagerModule: the JavaScript emitter of device events.
 */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
