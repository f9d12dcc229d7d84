/*
 * Exercises the share bridge and the share screen against a local LordefenServer. storeContext
 * writes the session (server base URL, token, team, collections) through the bridge, share opens
 * ShareActivity with a SEND intent, and tap picks a collection and waits until the save ends in a
 * finish or a toast. The tests then check what the server received, what bridge storage keeps as
 * the pending share and which deep link reopens MainActivity.
 */
package com.lordefen.share

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.lordefen.MainActivity
import com.lordefen.R
import com.lordefen.TestPromise
import com.lordefen.bridge.LordefenBridgeStorage
import com.lordefen.bridge.ShareExtensionModule
import com.lordefen.server.LordefenServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareTest {
  /**
   * Port 0 lets the system pick a free port; storeContext passes this same token by default, and
   * only the refusal test passes a different one.
   */
  private val server = LordefenServer(0, "secret")

  /**
   * Stops the server after every test so that no test leaves it running.
   */
  @After
  fun stopServer() = server.stop()

  /** The bridge as JavaScript reaches it: by name, from the running app's React context. */
  private fun bridge(): ShareExtensionModule {
    // Each call builds a new MainActivity so the module comes from a live React context, as it
    // does for JavaScript.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val context: ReactContext = main.reactHost!!.currentReactContext!!
    return context.getNativeModule("ShareExtensionBridge") as ShareExtensionModule
  }

  /**
   * Fails unless the promise settled during the call without a rejection code, and returns the
   * resolved value with maps turned into HashMaps by TestPromise.
   */
  private fun call(method: (TestPromise) -> Unit): Any? =
    TestPromise().also(method).also { assertTrue(it.settled); assertNull(it.code) }.value

  private fun storeContext(bridge: ShareExtensionModule, token: String = "secret") {
    // Order matters because tap selects by list position: unfiltered, c1 is at 0 and c2 at 1.
    val collections = listOf(
      mapOf("id" to "c1", "name" to "Development", "color" to "#4E5C6E"),
      mapOf("id" to "c2", "name" to "Design", "isPrivate" to true),
    )
    call {
      bridge.updateShareExtensionContext(
        Arguments.makeNativeMap(
          mapOf(
            "subdomain" to "team", "baseUrl" to server.baseUrl(), "token" to token,
            "basename" to "lordefen.test", "collections" to collections,
          ),
        ),
        it,
      )
    }
  }

  private fun share(text: String): Activity {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
      .putExtra(Intent.EXTRA_SUBJECT, "Article")
    return Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
  }

  private fun collections(activity: Activity) = activity.findViewById<RecyclerView>(R.id.shareCollections)

  private fun tap(activity: Activity, position: Int) {
    val list = collections(activity)
    // The list is measured and laid out in a phone-sized box so that view holders exist for
    // findViewHolderForAdapterPosition.
    list.measure(1080, 1920)
    list.layout(0, 0, 1080, 1920)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    // The save completes off the click, so the loop sleeps and drains the looper until the
    // activity finishes or a toast appears, for at most ten seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (!activity.isFinishing && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  @Test
  fun bridgeMethodsResolveWithTheStoredValues() {
    val bridge = bridge()
    val storage = LordefenBridgeStorage(bridge.reactApplicationContext)
    storeContext(bridge)
    // The bridge and LordefenBridgeStorage share one store, so a value written through one reads
    // back through the other.
    assertEquals("team", storage.readShareExtensionContext()!!["subdomain"])

    // With nothing saved, getPendingShare resolves null rather than rejecting.
    assertNull(call(bridge::getPendingShare))
    storage.savePendingShare("url", "https://team.lordefen.test/doc/1", "Doc")
    assertEquals(
      mapOf("type" to "url", "value" to "https://team.lordefen.test/doc/1", "title" to "Doc"),
      call(bridge::getPendingShare),
    )
    call(bridge::clearPendingShare)
    assertNull(call(bridge::getPendingShare))

    val snapshot = mapOf("favorites" to listOf(mapOf("id" to "d1", "title" to "Plan", "url" to "https://team.lordefen.test/doc/d1")))
    // The team map goes into the teams JSON and the snapshot into the snapshots JSON, each checked
    // below by a substring.
    call { bridge.updateWidgetSnapshots(Arguments.makeNativeMap(mapOf("team" to mapOf("subdomain" to "team", "name" to "Team"), "snapshot" to snapshot)), it) }
    assertTrue(storage.readWidgetTeamsJson().contains("\"team\""))
    assertTrue(storage.readWidgetSnapshotsJson().contains("Plan"))
    call(bridge::reloadWidgetTimelines)

    assertNull(call(bridge::getPendingWidgetAction))
    storage.savePendingWidgetAction(mapOf("type" to "create", "subdomain" to "team"))
    assertEquals("create", (call(bridge::getPendingWidgetAction) as Map<*, *>)["type"])
    call(bridge::clearPendingWidgetAction)
    assertNull(call(bridge::getPendingWidgetAction))

    call(bridge::clearShareExtensionContext)
    assertNull(storage.readShareExtensionContext())

    // A null context map is rejected with this code instead of being stored.
    val missing = TestPromise().also { bridge.updateShareExtensionContext(null, it) }
    assertEquals("share_extension_context_invalid", missing.code)
  }

  @Test
  fun sharedLinkIsSavedAsDocumentInTheChosenCollection() {
    val bridge = bridge()
    storeContext(bridge)
    val activity = share("https://example.com/article")

    assertEquals("Article", activity.findViewById<EditText>(R.id.shareTitleInput).text.toString())
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.shareFormatRow).visibility)
    assertEquals(2, collections(activity).adapter!!.itemCount)
    // The search is trimmed and ignores case: " des " matches "Design" but not "Development", so
    // the count goes from two to one.
    activity.findViewById<EditText>(R.id.shareSearch).setText(" des ")
    assertEquals(1, collections(activity).adapter!!.itemCount)

    // After this toggle, the text sent for a link is the title, a blank line, then the URL.
    activity.findViewById<TextView>(R.id.shareFormatText).performClick()
    // Position 0 of the filtered list is Design, so c2 is the collection sent.
    tap(activity, 0)

    val sent = JSONObject(server.documents.single())
    assertEquals("c2", sent.getString("collectionId"))
    assertEquals("Article\n\nhttps://example.com/article", sent.getString("text"))
    val pending = LordefenBridgeStorage(activity).readPendingShare()!!
    // The pending share points at the stored subdomain and basename plus a 36-character id, the
    // length of a hyphenated UUID.
    assertTrue(pending["value"]!!.matches(Regex("https://team\\.lordefen\\.test/doc/[0-9a-f-]{36}")))
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component!!.className)
    assertEquals("lordefen://share", opened.dataString)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun sharedTextIsSavedAsItIs() {
    storeContext(bridge())
    val activity = share("  Buy milk\nand bread  ")

    // For plain text the title is the first line of the trimmed text, the format row is hidden and
    // the whole trimmed text is sent.
    assertEquals("Buy milk", activity.findViewById<EditText>(R.id.shareTitleInput).text.toString())
    assertEquals(View.GONE, activity.findViewById<View>(R.id.shareFormatRow).visibility)
    tap(activity, 0)

    val sent = JSONObject(server.documents.single())
    // Unfiltered, position 0 is c1.
    assertEquals("c1", sent.getString("collectionId"))
    assertEquals("Buy milk\nand bread", sent.getString("text"))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun withoutAStoredSessionOnlyTheEmptyMessageShows() {
    // No storeContext call comes before this, so the share screen has no session and shows only
    // the empty message.
    val activity = share("https://example.com/article")

    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.shareEmpty).visibility)
    assertEquals(View.GONE, collections(activity).visibility)
    assertEquals(View.GONE, activity.findViewById<View>(R.id.shareSearch).visibility)
  }

  @Test
  fun refusedRequestShowsTheErrorAndSavesNothing() {
    // With a token other than the server's, the save is refused: a toast shows, nothing is stored
    // or sent, and the screen stays open.
    storeContext(bridge(), token = "expired")
    val activity = share("https://example.com/article")
    tap(activity, 0)

    assertEquals("Не удалось сохранить документ", ShadowToast.getTextOfLatestToast())
    assertTrue(server.documents.isEmpty())
    assertNull(LordefenBridgeStorage(activity).readPendingShare())
    assertFalse(activity.isFinishing)
  }
}
