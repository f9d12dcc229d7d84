/*
 * Drives the sandbox, navigation bar, orientation and picture-in-picture modules as instances that
 * the running MainActivity's React context returns by name. Robolectric shadows stand in for the
 * accelerometer, the display rotation and the package manager, and a local HTTP server records the
 * requests the video player makes. JUnit creates a new test instance for each test, so each test
 * gets its own activity, React context and modules from the field initialisers.
 */
package com.lordefen

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.Surface
import android.webkit.CookieManager
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.lordefen.orientation.LordefenOrientationModule
import com.lordefen.systembars.SystemBarsModule
import com.lordefen.video.LordefenVideoPipModule
import com.lordefen.video.VideoPipActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

/** Each module as JavaScript reaches it: by name, from the running app's React context. */
@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val main = controller.get()
  private val context: ReactContext = main.reactHost!!.currentReactContext!!

  /**
   * The cast gives access to getConstants; a name with no registered module fails the cast and so
   * fails the test.
   */
  private fun module(name: String) = context.getNativeModule(name) as ReactContextBaseJavaModule

  @Test
  fun sandboxDetectorSaysThisIsNoSandbox() {
    assertEquals(false, module("SandboxDetector").getConstants()!!["isSandbox"])
  }

  @Test
  fun navigationBarTakesTheColourAndButtonsAndIgnoresABadColour() {
    val bars = module("SystemBars") as SystemBarsModule
    val insets = { WindowInsetsControllerCompat(main.window, main.window.decorView) }

    // The bar change lands through the main looper, which is why the looper is idled before the
    // window is read.
    bars.setNavigationBar("#112233", true)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Color.parseColor("#112233"), main.window.navigationBarColor)
    assertTrue(insets().isAppearanceLightNavigationBars)

    bars.setNavigationBar("#FF000000", false)
    // An unparseable colour and an empty string must change nothing at all: the bar stays black
    // and light buttons stay off, even though both calls pass true.
    bars.setNavigationBar("not a colour", true)
    bars.setNavigationBar("", true)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Color.BLACK, main.window.navigationBarColor)
    assertFalse(insets().isAppearanceLightNavigationBars)
  }

  @Test
  fun notchSideFollowsTheRotationAndIsSentWhenItChanges() {
    val orientation = module("LordefenOrientation") as LordefenOrientationModule
    val sensors = main.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val shadowSensors: ShadowSensorManager = shadowOf(sensors)
    // Adds an accelerometer to the shadow sensor manager so the tilts below reach any listener the
    // module has registered.
    val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    shadowSensors.addSensor(accelerometer)
    val tilt = { x: Float, y: Float ->
      shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build())
    }
    val display = shadowOf(main.windowManager.defaultDisplay)
    // Keeps the side value of each notch event in the order sent; a null entry is an event whose
    // side is null.
    val events = { context.deviceEvents.filter { it.first == "lordefenNotchSideDidChange" }.map { (it.second as ReadableMap).toHashMap()["side"] } }

    // At rotation 0 there is no notch side, and adding a listener sends the current side at once,
    // so the first event carries null.
    assertNull(orientation.getConstants()["initialNotchSide"])
    orientation.addListener("lordefenNotchSideDidChange")
    assertEquals(listOf(null), events())

    // Rotation 90 must read as "left" both in the constants and through the promise; the later
    // rotation 270 must read as "right".
    display.setRotation(Surface.ROTATION_90)
    assertEquals("left", orientation.getConstants()["initialNotchSide"])
    assertEquals("left", TestPromise().also(orientation::getNotchSide).value)
    // Each tilt after a rotation change must send exactly one event, giving the list null, left,
    // right.
    tilt(9.8f, 0f)
    display.setRotation(Surface.ROTATION_270)
    tilt(-9.8f, 0f)
    assertEquals(listOf(null, "left", "right"), events())

    // With the listener removed, a rotation change followed by a tilt must send nothing, so the
    // list stays at three.
    orientation.removeListeners(1)
    display.setRotation(Surface.ROTATION_0)
    tilt(0f, 9.8f)
    assertEquals(3, events().size)
  }

  @Test
  fun videoPlaysInPictureInPictureFromThePositionWithTheWebViewCookies() {
    // Each request the player sends leaves its Cookie header here, or an empty string when it has
    // none.
    val requests = ArrayBlockingQueue<String>(4)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      requests.add(exchange.requestHeaders.getFirst("Cookie").orEmpty())
      // A 404 with length -1 sends no body; only the request headers matter to this test.
      exchange.sendResponseHeaders(404, -1)
      exchange.close()
    }
    server.start()
    try {
      val src = "http://127.0.0.1:${server.address.port}/video.mp4"
      CookieManager.getInstance().setCookie(src, "session=abc")
      // Declares picture-in-picture support on the shadow package manager before the module is
      // asked to enter.
      shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
      val pip = module("LordefenVideoPip") as LordefenVideoPipModule

      // An empty source must start no activity.
      pip.enter("", 1.0)
      assertNull(shadowOf(main).nextStartedActivity)
      // The position is given in seconds: 12.3456 becomes 12345.6 milliseconds and is expected as
      // 12345 below, with the fraction dropped.
      pip.enter(src, 12.3456)
      val intent = shadowOf(main).nextStartedActivity
      assertEquals(VideoPipActivity::class.java.name, intent.component!!.className)

      val videoController = Robolectric.buildActivity(VideoPipActivity::class.java, intent).setup()
      val video = videoController.get()
      // The player field is private, so it is read by reflection.
      val player = VideoPipActivity::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(video) as ExoPlayer
      assertEquals(12345L, player.currentPosition)
      // The cookie set for the video URL in the web view's CookieManager must be sent with the
      // player's request; poll waits up to ten seconds for it.
      assertEquals("session=abc", requests.poll(10, TimeUnit.SECONDS))
      assertTrue(video.isInPictureInPictureMode)

      // Once both activities are destroyed, a further enter call must start nothing through the
      // video activity.
      controller.pause().stop().destroy()
      videoController.pause().stop().destroy()
      pip.enter(src, 0.0)
      assertNull(shadowOf(video).nextStartedActivity)
    } finally {
      // Stops the server even when an assertion above has failed.
      server.stop(0)
    }
  }
}
