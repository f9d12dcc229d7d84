/*
 * Lets the user bind a newly placed home-screen widget to a team and, for document widgets, to one
 * document from that team's stored snapshot. onCreate reads the widget id, detects the widget kind
 * and lists teams. Picking a team either finishes at once or, for the document kind, refills the
 * same list with that team's documents through showDocuments. finishWithConfig is the only path
 * that sets RESULT_OK; every other exit keeps the canceled result set at the start.
 */
package com.lordefen.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordefen.R

/** Выбор команды / документа после установки виджета. */
class WidgetConfigureActivity : AppCompatActivity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private var kind = WidgetConfigStore.kindFavorites()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that backing out, or any early return below, reports cancellation to the
        // widget host.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_widget_configure)
        appWidgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Without a widget id there is nothing to configure, so the activity closes with the
        // canceled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // The detected kind picks the flow below and is also what finishWithConfig saves.
        kind = WidgetReloader.detectKind(this, appWidgetId)
        val hint = findViewById<TextView>(R.id.widgetConfigHint)
        val list = findViewById<RecyclerView>(R.id.widgetConfigList)
        list.layoutManager = LinearLayoutManager(this)

        val teams = WidgetSnapshotReader.readTeams(this)
        // The activity stays open with only the hint, so the result is still canceled.
        if (teams.isEmpty()) {
            hint.text = "Нет данных команды. Откройте Lordefen и синхронизируйтесь."
            return
        }

        // Document widgets need two taps, team then document, reusing one RecyclerView.
        if (kind == WidgetConfigStore.kindDocument()) {
            hint.text = "Выберите команду"
            // A team without a name is shown by its subdomain; the tapped index maps back into
            // teams because labels keep its order.
            list.adapter = SimpleAdapter(teams.map { it.name ?: it.subdomain }) { index ->
                showDocuments(hint, list, teams[index].subdomain)
            }
            return
        }

        hint.text = "Выберите команду"
        // Other kinds are configured by team alone, so all document fields are saved as null.
        list.adapter = SimpleAdapter(teams.map { it.name ?: it.subdomain }) { index ->
            finishWithConfig(teams[index].subdomain, null, null, null)
        }
    }

    private fun showDocuments(
        hint: TextView,
        list: RecyclerView,
        subdomain: String,
    ) {
        hint.text = "Выберите документ"
        val data = WidgetSnapshotReader.readSnapshot(this, subdomain)
        // Without explicit documents, fall back to favorites and recents without duplicates
        val docs = data?.documents?.takeIf { it.isNotEmpty() }
            ?: (data?.favorites.orEmpty() + data?.recents.orEmpty()).distinctBy { it.id }
        if (docs.isEmpty()) {
            hint.text = "Нет документов в снимке. Откройте Lordefen и обновите данные."
            // Clears the team list left from the previous step.
            list.adapter = null
            return
        }
        list.adapter = SimpleAdapter(docs.map { it.title }) { index ->
            val doc = docs[index]
            finishWithConfig(subdomain, doc.id, doc.title, doc.url)
        }
    }

    private fun finishWithConfig(
        subdomain: String,
        documentId: String?,
        documentTitle: String?,
        documentUrl: String?,
    ) {
        // The choice is stored under this widget id before the update is scheduled and the
        // activity closes.
        WidgetConfigStore.save(
            this,
            appWidgetId,
            kind,
            subdomain,
            documentId,
            documentTitle,
            documentUrl,
        )
        WidgetReloader.scheduleUpdate(this, appWidgetId, kind)
        // The host expects the widget id back in the RESULT_OK intent.
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * Shows one text row per label and passes the tapped row's position to onClick.
     */
    private class SimpleAdapter(
        private val labels: List<String>,
        private val onClick: (Int) -> Unit,
    ) : RecyclerView.Adapter<SimpleAdapter.Holder>() {
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val text: TextView = view.findViewById(android.R.id.text1)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(
                android.R.layout.simple_list_item_1,
                parent,
                false,
            )
            return Holder(view)
        }

        override fun getItemCount() = labels.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.text.text = labels[position]
            // The position passed to onClick is the index into labels, so callers use it on the
            // list the labels were built from.
            holder.itemView.setOnClickListener { onClick(position) }
        }
    }
}
