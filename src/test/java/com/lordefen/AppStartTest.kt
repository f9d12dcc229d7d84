/*
 * Starts MainActivity under Robolectric and checks what start-up leaves behind: the content root's
 * tag, the class of the request interceptor set on RNCWebViewClient, the five native modules
 * reachable by their JavaScript names, and one widget-pending device event that a later deep-link
 * intent repeats.
 */
package com.lordefen

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import com.facebook.react.bridge.ReactContext
import com.lordefen.webview.LordefenAssetInterceptor
import com.reactnativecommunity.webview.RNCWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun mainActivityStartsTheHostWithTheFivePackagesAndEmitsWidgetPending() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    // Runs the work the activity posted to the main looper during setup, so the checks below see
    // its result.
    shadowOf(Looper.getMainLooper()).idle()

    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    assertEquals("Lordefen", root.tag)
    assertTrue(RNCWebViewClient.requestInterceptor is LordefenAssetInterceptor)

    val context: ReactContext = activity.reactHost!!.currentReactContext!!
    for (name in listOf("SandboxDetector", "ShareExtensionBridge", "SystemBars", "LordefenOrientation", "LordefenVideoPip")) {
      assertNotNull(name, context.getNativeModule(name))
    }
    // The whole event list must be exactly this one event, so any other event sent during start-up
    // would also fail the test.
    assertEquals(listOf(MainActivity.EVENT_WIDGET_PENDING), context.deviceEvents.map { it.first })

    // newIntent hands the deep link to the running activity, and the count of widget-pending
    // events must go from one to two.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lordefen://share")))
    assertEquals(2, context.deviceEvents.count { it.first == MainActivity.EVENT_WIDGET_PENDING })
  }
}
