/*
 * Tests home-screen widgets that read team snapshots stored through the share bridge. place
 * registers a provider and binds a widget id, WidgetConfigStore.save or the configure activity
 * ties that id to a kind, a team and sometimes a document, and shown makes the receiver render and
 * waits for the views. texts and colours flatten the rendered tree into what the assertions
 * compare. The later tests cover the configure activity's picks and cancellations, and the action
 * activity that stores a pending action for the bridge and brings MainActivity to the front.
 */
package com.lordefen.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.facebook.react.bridge.Arguments
import com.lordefen.MainActivity
import com.lordefen.R
import com.lordefen.TestPromise
import com.lordefen.bridge.ShareExtensionModule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  /**
   * MainActivity is built first so that the bridge comes from a live React context; the snapshots
   * it writes are what the widgets read.
   */
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val bridge = main.reactHost!!.currentReactContext!!.getNativeModule("ShareExtensionBridge") as ShareExtensionModule
  private val widgets = shadowOf(AppWidgetManager.getInstance(main))

  /**
   * The cover colour defaults to empty, so only the documents that pass one carry a colour.
   */
  private fun doc(team: String, id: String, title: String, cover: String = "") =
    mapOf("id" to id, "title" to title, "url" to "https://$team.lordefen.test/doc/$id", "coverColor" to cover)

  /** Two teams' snapshots, stored the way JavaScript stores them. */
  private fun storeSnapshots() {
    // Alpha has six favourites so that the height check below shows one being left out.
    val alpha = mapOf(
      "favorites" to listOf("Plan", "Roadmap", "Notes", "Specs", "Budget", "Ideas").mapIndexed { i, title -> doc("alpha", "a$i", title) },
      "recents" to listOf(doc("alpha", "a7", "Minutes"), doc("alpha", "a0", "Plan"), doc("alpha", "a8", "Retro")),
      "documents" to listOf(doc("alpha", "a5", "Handbook", "#FFCC00"), doc("alpha", "a1", "Plan")),
    )
    // The cover here has no leading '#', and the document tile must still show it as the opaque
    // colour 0xFF4E5C6E.
    val beta = mapOf("favorites" to listOf(doc("beta", "b1", "Budget", "4E5C6E")), "recents" to listOf(doc("beta", "b2", "Hiring")))
    // Alpha's team has a name and beta's has none, so the configure list shows "Alpha" and the
    // bare subdomain "beta".
    for ((team, snapshot) in listOf(mapOf("subdomain" to "alpha", "name" to "Alpha") to alpha, mapOf("subdomain" to "beta") to beta)) {
      val promise = TestPromise()
      bridge.updateWidgetSnapshots(Arguments.makeNativeMap(mapOf("team" to team, "snapshot" to snapshot)), promise)
      assertTrue(promise.settled)
      assertNull(promise.code)
    }
  }

  private fun place(receiver: Class<*>, id: Int) {
    // The provider is registered before the id is bound to it.
    widgets.addInstalledProvider(AppWidgetProviderInfo().apply { provider = ComponentName(main, receiver) })
    widgets.bindAppWidgetId(id, ComponentName(main, receiver))
  }

  /**
   * Sizes a placed widget as the launcher does, which has its receiver render it, and waits for
   * the views. The launcher's update broadcast would reach every receiver under Robolectric, whose
   * explicit broadcasts also go to receivers with a matching filter; the options change reaches
   * only the one named.
   */
  private fun shown(receiver: Class<*>, id: Int, heightDp: Float): View {
    val options = Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(250f, heightDp))) }
    AppWidgetManager.getInstance(main).updateAppWidgetOptions(id, options)
    main.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(ComponentName(main, receiver))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options),
    )
    val deadline = System.currentTimeMillis() + 20_000
    // Rendering finishes later than the broadcast, so the looper is idled in 50 ms steps until the
    // views appear, for at most twenty seconds.
    while (widgets.getViewFor(id) == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      Thread.sleep(20)
    }
    return widgets.getViewFor(id)!!
  }

  /**
   * Depth-first, in child order, keeping only the non-empty texts.
   */
  private fun texts(view: View): List<String> = when (view) {
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    is TextView -> listOfNotNull(view.text.toString().ifEmpty { null })
    else -> emptyList()
  }

  /**
   * The node's own colour comes before its children's, in the same depth-first order.
   */
  private fun colours(view: View): List<Int> = listOfNotNull((view.background as? ColorDrawable)?.color) +
    if (view is ViewGroup) (0 until view.childCount).flatMap { colours(view.getChildAt(it)) } else emptyList()

  private fun configure(intent: Intent) = Robolectric.buildActivity(WidgetConfigureActivity::class.java, intent).setup().get()

  private fun hint(activity: Activity) = activity.findViewById<TextView>(R.id.widgetConfigHint).text.toString()

  private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.widgetConfigList).apply {
    measure(1080, 1920)
    layout(0, 0, 1080, 1920)
  }

  /**
   * Reads only the rows the laid-out list has created, in screen order.
   */
  private fun rows(activity: Activity) = list(activity).let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }

  private fun pick(activity: Activity, position: Int) = list(activity).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

  private fun pending(): Any? = TestPromise().also(bridge::getPendingWidgetAction).value

  private fun tap(intent: Intent) {
    val activity = Robolectric.buildActivity(WidgetActionActivity::class.java, intent).setup().get()
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component!!.className)
    // The mask keeps only these two flags, so both must be set while any other flags are ignored.
    assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.flags and (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun placedWidgetsShowTheirTeamsSnapshot() {
    // Android starts the manifest's providers, WorkManager's among them, before the app.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.lordefen.app.androidx-startup")
    storeSnapshots()
    val favorites = FavoritesWidgetReceiver::class.java
    val document = DocumentWidgetReceiver::class.java
    // Ids 23 and 25 are placed but never saved, so they show the unconfigured prompts.
    listOf(favorites to 21, RecentsWidgetReceiver::class.java to 22, favorites to 23, document to 24, document to 25).forEach { (receiver, id) -> place(receiver, id) }
    WidgetConfigStore.save(main, 21, "favorites", "alpha")
    WidgetConfigStore.save(main, 22, "recents", "alpha")
    WidgetConfigStore.save(main, 24, "document", "beta", "b1", "Budget", "https://beta.lordefen.test/doc/b1")

    // At a height of 260 dp the favourites widget shows the header, the "+" button and five of the
    // six favourites; Ideas, the sixth, is left out.
    assertEquals(listOf("Избранное", "+", "Plan", "Roadmap", "Notes", "Specs", "Budget"), texts(shown(favorites, 21, 260f)))
    // At 120 dp the recents widget shows two of alpha's three recents.
    assertEquals(listOf("Недавние", "+", "Minutes", "Plan"), texts(shown(RecentsWidgetReceiver::class.java, 22, 120f)))
    // A widget with no saved configuration shows only its header and the team prompt.
    assertEquals(listOf("Избранное", "Выберите команду"), texts(shown(favorites, 23, 200f)))
    val tile = shown(document, 24, 120f)
    assertEquals(listOf("Budget"), texts(tile))
    // The tile for b1 must include its cover colour somewhere in its views.
    assertTrue(0xFF4E5C6E.toInt() in colours(tile))
    assertEquals(listOf("Выберите документ"), texts(shown(document, 25, 120f)))
  }

  @Test
  fun documentWidgetIsConfiguredWithATeamThenOneOfItsDocuments() {
    storeSnapshots()
    place(DocumentWidgetReceiver::class.java, 7)
    val activity = configure(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
    // The teams are listed in the order they were stored: Alpha, then beta.
    assertEquals(listOf("Alpha", "beta"), rows(activity))

    // Picking beta switches the list to its documents, favourites first, then recents: Budget,
    // Hiring; position 1 then selects Hiring, which is b2.
    pick(activity, 1)
    assertEquals("Выберите документ", hint(activity))
    assertEquals(listOf("Budget", "Hiring"), rows(activity))
    pick(activity, 1)

    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    assertTrue(activity.isFinishing)
    assertEquals("document", WidgetConfigStore.kind(main, 7))
    assertEquals("beta", WidgetConfigStore.subdomain(main, 7))
    assertEquals("b2", WidgetConfigStore.documentId(main, 7))
    // The saved URL is taken from the chosen document in the snapshot.
    assertEquals("https://beta.lordefen.test/doc/b2", WidgetConfigStore.documentUrl(main, 7))
  }

  @Test
  fun listWidgetIsConfiguredByTeamAlone() {
    storeSnapshots()
    place(RecentsWidgetReceiver::class.java, 8)
    val activity = configure(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8))
    // A list widget needs only a team, so the first pick completes the configuration.
    assertEquals("Выберите команду", hint(activity))
    pick(activity, 0)

    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals("recents", WidgetConfigStore.kind(main, 8))
    assertEquals("alpha", WidgetConfigStore.subdomain(main, 8))
    // List kinds store no document id.
    assertNull(WidgetConfigStore.documentId(main, 8))
  }

  @Test
  fun configureWithoutAnIdOrWithoutSnapshotsEndsCancelled() {
    // Without a widget id the activity finishes at once as cancelled.
    val noId = configure(Intent())
    assertTrue(noId.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).resultCode)

    place(FavoritesWidgetReceiver::class.java, 9)
    // With an id but no stored snapshots, the hint explains there is no data, the result stays
    // cancelled and nothing is saved.
    val noData = configure(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9))
    assertTrue(hint(noData).startsWith("Нет данных команды"))
    assertEquals(Activity.RESULT_CANCELED, shadowOf(noData).resultCode)
    assertNull(WidgetConfigStore.subdomain(main, 9))
  }

  @Test
  fun widgetTapsStoreThePendingActionAndBringTheAppToFront() {
    // The document URL arrives encoded in the deep link's query; the pending action holds it
    // decoded, with the team taken from the URL's host.
    tap(WidgetUi.openDocIntent("lordefen://document?url=https%3A%2F%2Falpha.lordefen.test%2Fdoc%2Fa1"))
    assertEquals(mapOf("type" to "document", "subdomain" to "alpha", "url" to "https://alpha.lordefen.test/doc/a1"), pending())

    tap(WidgetUi.createIntent("alpha", true))
    // A create action keeps its team and the star flag.
    assertEquals(mapOf("type" to "create", "subdomain" to "alpha", "star" to true), pending())
    bridge.clearPendingWidgetAction(TestPromise())
    assertNull(pending())
  }

  @Test
  fun actionWithoutSubdomainStoresNothingButStillOpensTheApp() {
    // A blank subdomain and a URL on localhost store no pending action, yet tap still checks that
    // each of them opens the app.
    tap(WidgetUi.createIntent(" ", false))
    tap(WidgetUi.openDocIntent("https://localhost/doc/a1"))
    assertNull(pending())
  }
}
