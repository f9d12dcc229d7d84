/*
 * Reports on which side of the screen the notch sits, based on display rotation, both as a
 * one-time constant, a promise-based query and change events sent to JavaScript. Observation
 * starts lazily when JavaScript calls addListener and ends when removeListeners brings the listener
 * count to zero, or on invalidate. OrientationEventListener callbacks only trigger a fresh rotation
 * read, and emitIfChanged drops repeats through lastSide, so the frequent sensor callbacks collapse
 * into one event per side change.
 */
package com.lordefen.orientation

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Emits `lordefenNotchSideDidChange` whenever the device rotates and exposes
 * the current notch side via `getNotchSide`.
 *
 * Uses [OrientationEventListener] to observe rotation changes.
 */
class LordefenOrientationModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "LordefenOrientation"

    /**
     * Stays null while observing is true if the device cannot detect orientation, in which case
     * only the initial event is sent.
     */
    private var listener: OrientationEventListener? = null
    /**
     * Holds "" for a null side, so null here means nothing has been emitted yet.
     */
    private var lastSide: String? = null
    private var observing: Boolean = false
    private var listenerCount: Int = 0

    /**
     * Evaluated when the bridge asks for constants, so it reflects the rotation at that moment
     * only.
     */
    override fun getConstants(): MutableMap<String, Any?> = mutableMapOf(
        "initialNotchSide" to currentNotchSide(),
    )

    override fun initialize() {
        super.initialize()
        // Listener registration waits until JS calls addListener.
    }

    override fun invalidate() {
        stopObserving()
        super.invalidate()
    }

    @ReactMethod
    fun getNotchSide(promise: Promise) {
        promise.resolve(currentNotchSide())
    }

    // -----------------------------------------------------------------------
    // Event emitter shims. RN's NativeEventEmitter calls these to track
    // listener counts. We only use them to start/stop the underlying
    // orientation observer.
    // -----------------------------------------------------------------------

    @ReactMethod
    @Suppress("UNUSED_PARAMETER")
    fun addListener(eventName: String) {
        listenerCount++
        if (!observing) startObserving()
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // The observer stops once every added listener has been removed.
        listenerCount = maxOf(0, listenerCount - count)
        if (listenerCount == 0) stopObserving()
    }

    private fun startObserving() {
        if (observing) return
        observing = true
        val ctx = reactContext.applicationContext
        val orientationListener = object : OrientationEventListener(ctx) {
            // The degree value is ignored; the side is re-read from the display rotation each
            // time.
            override fun onOrientationChanged(orientation: Int) {
                emitIfChanged()
            }
        }
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
            listener = orientationListener
        }

        // Emit initial value.
        emitIfChanged()
    }

    private fun stopObserving() {
        listener?.disable()
        listener = null
        observing = false
    }

    private fun emitIfChanged() {
        val side = currentNotchSide()
        val key = side ?: ""
        // With lastSide still null, a null side maps to key "" and is emitted once; later null
        // sides match "" and are skipped. lastSide is not reset by stopObserving, so restarting
        // does not re-emit an unchanged side.
        if (lastSide == key) return
        lastSide = key

        val payload = Arguments.createMap().apply {
            if (side == null) putNull("side") else putString("side", side)
        }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("lordefenNotchSideDidChange", payload)
    }

    @Suppress("DEPRECATION")
    private fun currentNotchSide(): String? {
        return try {
            val wm = reactContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // ROTATION_90 maps to "left", ROTATION_270 to "right", and 0 or 180 to null; any
            // failure while reading also gives null.
            when (wm.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> "left"
                Surface.ROTATION_270 -> "right"
                else -> null
            }
        } catch (_: Throwable) {
            null
        }
    }
}
