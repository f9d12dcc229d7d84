/*
 * Receives text shared into the app through a send intent and lets the user save it as a new
 * document in one of the collections stored with the current session. handleIntent checks the
 * intent and parses the shared text, fills the title field and loads the session fields and
 * collection list; filterCollections feeds the grid adapter. A tap on a collection builds the body
 * and starts an asynchronous create call. While that call runs, savingCollectionId blocks further
 * taps and tells the adapter which cell shows a spinner. On success, or when the shared URL
 * already points to a document, the result is stored as a pending share and the main activity is
 * opened.
 */
package com.lordefen.share

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordefen.MainActivity
import com.lordefen.R
import com.lordefen.bridge.ShareDocumentCreator
import com.lordefen.bridge.ShareIntentParser
import com.lordefen.bridge.LordefenBridgeStorage

/**
 * The panel height is only known after the first layout pass, so the drag and expand code checks
 * that both heights are positive before it uses them.
 */
class ShareActivity : AppCompatActivity() {
    private lateinit var storage: LordefenBridgeStorage
    private lateinit var shareRoot: View
    private lateinit var sharePanel: LinearLayout
    private lateinit var titleInput: EditText
    private lateinit var searchInput: EditText
    private lateinit var formatRow: View
    private lateinit var formatLink: TextView
    private lateinit var formatText: TextView
    private lateinit var emptyView: TextView
    private lateinit var collectionsView: RecyclerView

    /**
     * Read from storage in onCreate and written back on every toggle, so the last choice carries
     * over to the next share.
     */
    private var importAsLink: Boolean = true
    /**
     * These four session fields are filled by handleIntent from the stored context;
     * onCollectionTapped does nothing if any of them is null.
     */
    private var sessionSubdomain: String? = null
    private var sessionToken: String? = null
    private var sessionBaseUrl: String? = null
    private var sessionBasename: String? = null
    private var shareType: String = "text"
    private var shareValue: String = ""
    /**
     * Holds the full list from the session context; filteredCollections is the subset currently
     * handed to the adapter.
     */
    private var allCollections: List<Map<String, Any?>> = emptyList()
    private var filteredCollections: List<Map<String, Any?>> = emptyList()
    /**
     * Both heights stay 0 until the post in setupPanelSizing runs.
     */
    private var collapsedPanelHeight = 0
    private var expandedPanelHeight = 0
    /**
     * Raw screen Y and panel height captured on ACTION_DOWN; each move computes the new height
     * from these, not from the previous move.
     */
    private var panelDragStartY = 0f
    private var panelDragStartHeight = 0

    /**
     * The provider lambda reads savingCollectionId each time a row is bound, so a rebind after it
     * changes picks up the new value.
     */
    private val adapter = CollectionAdapter(
        onClick = { onCollectionTapped(it) },
        savingIdProvider = { savingCollectionId },
    )

    private var savingCollectionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        storage = LordefenBridgeStorage(this)
        shareRoot = findViewById(R.id.shareRoot)
        sharePanel = findViewById(R.id.sharePanel)
        titleInput = findViewById(R.id.shareTitleInput)
        searchInput = findViewById(R.id.shareSearch)
        formatRow = findViewById(R.id.shareFormatRow)
        formatLink = findViewById(R.id.shareFormatLink)
        formatText = findViewById(R.id.shareFormatText)
        emptyView = findViewById(R.id.shareEmpty)
        collectionsView = findViewById(R.id.shareCollections)

        // A tap on the dimmed area outside the panel closes the share sheet.
        shareRoot.setOnClickListener { finish() }
        collectionsView.layoutManager = GridLayoutManager(this, 4)
        collectionsView.adapter = adapter

        importAsLink = storage.readImportAsLink()
        updateFormatSelection()
        setupPanelSizing()
        setupPanelDrag()

        formatLink.setOnClickListener {
            importAsLink = true
            storage.saveImportAsLink(true)
            updateFormatSelection()
        }
        formatText.setOnClickListener {
            importAsLink = false
            storage.saveImportAsLink(false)
            updateFormatSelection()
        }

        // Focusing either text field grows the panel so the keyboard does not hide the grid.
        val focusExpand = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                expandPanel()
            }
        }
        titleInput.onFocusChangeListener = focusExpand
        searchInput.onFocusChangeListener = focusExpand

        // Each keystroke refilters the grid from the full list.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterCollections(s?.toString().orEmpty())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Runs after all views are bound, because handleIntent may hide views, set the title text
        // or close the activity.
        handleIntent(intent)
    }

    private fun setupPanelSizing() {
        // Posted so that it runs after layout, when shareRoot has a real height. For a parent 2000
        // px tall, the collapsed height is 1000 px and the expanded height is 1840 px.
        shareRoot.post {
            val parentHeight = shareRoot.height.toFloat()
            collapsedPanelHeight = (parentHeight * 0.5f).toInt()
            expandedPanelHeight = (parentHeight * 0.92f).toInt()
            setPanelHeight(collapsedPanelHeight)
        }
    }

    /**
     * Assigning layoutParams again is what makes the view request a new layout; changing the
     * height field alone would not resize the panel.
     */
    private fun setPanelHeight(height: Int) {
        sharePanel.layoutParams = sharePanel.layoutParams.apply {
            this.height = height
        }
    }

    private fun expandPanel() {
        // Skips the animation if the sizes are not yet known.
        if (expandedPanelHeight <= 0) return
        val current = sharePanel.layoutParams.height
        // A one-pixel tolerance avoids restarting the animation when the panel is already at, or
        // just below, full height.
        if (current >= expandedPanelHeight - 1) return
        ValueAnimator.ofInt(current, expandedPanelHeight).apply {
            duration = 220L
            addUpdateListener {
                setPanelHeight(it.animatedValue as Int)
            }
            start()
        }
    }

    private fun setupPanelDrag() {
        val handle = findViewById<View>(R.id.shareHandle)
        val touch = View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    panelDragStartY = event.rawY
                    // Starts no lower than the collapsed height, so the first drag begins from a
                    // known size even before sizing has run.
                    panelDragStartHeight = sharePanel.layoutParams.height.coerceAtLeast(collapsedPanelHeight)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (collapsedPanelHeight > 0 && expandedPanelHeight > 0) {
                        // Moving the finger up lowers rawY, which gives a positive delta. A drag
                        // from 1000 px upward by 300 px gives 1300, clamped to between 1000 and
                        // 1840.
                        val delta = panelDragStartY - event.rawY
                        val next = (panelDragStartHeight + delta).toInt()
                            .coerceAtMost(expandedPanelHeight)
                            .coerceAtLeast(collapsedPanelHeight)
                        setPanelHeight(next)
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (collapsedPanelHeight > 0 && expandedPanelHeight > 0) {
                        val current = sharePanel.layoutParams.height
                        // Snaps to whichever end is nearer. With 1000 and 1840 the midpoint is
                        // 1420, so a release at 1420 or more expands and a release below it
                        // collapses.
                        val snap = if (current >= (collapsedPanelHeight + expandedPanelHeight) / 2) {
                            expandedPanelHeight
                        } else {
                            collapsedPanelHeight
                        }
                        ValueAnimator.ofInt(current, snap).apply {
                            duration = 200L
                            addUpdateListener { animator ->
                                setPanelHeight(animator.animatedValue as Int)
                            }
                            start()
                        }
                    }
                    true
                }
                else -> false
            }
        }
        handle.setOnTouchListener(touch)
        // Lets drags on the panel itself move it, using the same listener as the handle.
        sharePanel.setOnTouchListener { _, event ->
            // Only gestures starting in the panel header drag the panel
            val headerLimit = resources.displayMetrics.density * 56f
            // The limit is 56 dp in pixels. At a density of 2.75 that is 154 px; a press below it
            // returns false, so the touch goes on to the content.
            if (event.actionMasked == MotionEvent.ACTION_DOWN && event.y > headerLimit) {
                return@setOnTouchListener false
            }
            touch.onTouch(sharePanel, event)
        }
    }

    /**
     * The activity can be reused for a new share, so the new intent replaces the old one and is
     * handled from the start.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Closes the activity for anything other than a text send whose text the parser accepts.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }
        if (intent.action != Intent.ACTION_SEND) {
            finish()
            return
        }
        // A missing MIME type becomes an empty string and fails the text/ check.
        val mimeType = intent.type.orEmpty()
        if (!mimeType.startsWith("text/")) {
            finish()
            return
        }

        val shared = ShareIntentParser.parseSendText(
            text = intent.getStringExtra(Intent.EXTRA_TEXT),
            subject = intent.getStringExtra(Intent.EXTRA_SUBJECT),
        ) ?: run {
            finish()
            return
        }

        shareType = shared.type
        shareValue = shared.value
        // The parser suggests the title; the user may edit it before choosing a collection.
        titleInput.setText(ShareIntentParser.documentTitle(shareType, shareValue, shared.title))

        // With no stored session context there is nowhere to save, so only the empty state is
        // shown.
        val context = storage.readShareExtensionContext()
        if (context == null) {
            showEmptySession()
            return
        }

        sessionSubdomain = context["subdomain"] as? String
        sessionBaseUrl = context["baseUrl"] as? String
        sessionToken = context["token"] as? String
        sessionBasename = context["basename"] as? String
        allCollections = (context["collections"] as? List<Map<String, Any?>>).orEmpty()

        val basename = sessionBasename
        // A shared URL that the parser recognises as a document for this session's basename is not
        // saved again. It is handed straight to the main activity.
        if (shareType == "url" && !basename.isNullOrBlank() &&
            ShareIntentParser.isLordefenDocumentUrl(shareValue, basename)
        ) {
            openMainWithPendingShare(shareType, shareValue, shared.title)
            return
        }

        // Link or plain-text format matters only for URLs, so the toggle is hidden for other share
        // types.
        formatRow.visibility = if (shareType == "url") View.VISIBLE else View.GONE

        if (allCollections.isEmpty()) {
            showEmptySession()
            return
        }
        emptyView.visibility = View.GONE
        collectionsView.visibility = View.VISIBLE
        searchInput.visibility = View.VISIBLE

        // An empty query shows the whole list.
        filterCollections("")
    }

    /**
     * Hides every control that needs collections and shows only the empty message.
     */
    private fun showEmptySession() {
        emptyView.visibility = View.VISIBLE
        collectionsView.visibility = View.GONE
        searchInput.visibility = View.GONE
        formatRow.visibility = View.GONE
    }

    /**
     * Exactly one segment gets the selected background and the darker text colour; the other loses
     * its background.
     */
    private fun updateFormatSelection() {
        if (importAsLink) {
            formatLink.setBackgroundResource(R.drawable.share_segment_selected)
            formatLink.setTextColor(Color.parseColor("#32302C"))
            formatText.background = null
            formatText.setTextColor(Color.parseColor("#757575"))
        } else {
            formatText.setBackgroundResource(R.drawable.share_segment_selected)
            formatText.setTextColor(Color.parseColor("#32302C"))
            formatLink.background = null
            formatLink.setTextColor(Color.parseColor("#757575"))
        }
    }

    private fun filterCollections(query: String) {
        // Matching is case-insensitive and ignores surrounding spaces, so a query of " Dev "
        // matches a collection named "Development".
        val trimmed = query.trim().lowercase()
        filteredCollections = if (trimmed.isEmpty()) {
            allCollections
        } else {
            allCollections.filter { collection ->
                val name = collection["name"] as? String ?: ""
                name.lowercase().contains(trimmed)
            }
        }
        adapter.submit(filteredCollections)
    }

    /**
     * Ignores taps while a save is running, and also when the collection has no id or any session
     * field is missing.
     */
    private fun onCollectionTapped(collection: Map<String, Any?>) {
        if (savingCollectionId != null) return
        val collectionId = collection["id"] as? String ?: return
        val baseUrl = sessionBaseUrl ?: return
        val token = sessionToken ?: return
        val subdomain = sessionSubdomain ?: return
        val basename = sessionBasename ?: return

        // A blank edited title falls back to the parser's default title for this share.
        val title = titleInput.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: ShareIntentParser.documentTitle(shareType, shareValue, null)
        val text = ShareIntentParser.buildDocumentBody(
            type = shareType,
            value = shareValue,
            title = title,
            asLink = importAsLink,
        )

        // Setting this first makes the next rebind show a spinner on this cell and dim all other
        // cells. The inputs are locked so that the body and title cannot change during the
        // request.
        savingCollectionId = collectionId
        adapter.notifyDataSetChanged()
        titleInput.isEnabled = false
        formatLink.isEnabled = false
        formatText.isEnabled = false

        // The callback may come on a background thread, so all view work inside it is moved to the
        // UI thread.
        ShareDocumentCreator.createDocument(
            baseUrl = baseUrl,
            token = token,
            collectionId = collectionId,
            title = title,
            text = text,
        ) { documentId, error ->
            runOnUiThread {
                // The saving state is cleared on success and on failure alike, so the grid and
                // inputs become usable again.
                savingCollectionId = null
                adapter.notifyDataSetChanged()
                titleInput.isEnabled = true
                formatLink.isEnabled = true
                formatText.isEnabled = true

                // A blank document id counts as a failure even without an error; the shown message
                // is the error text or a fixed fallback.
                if (error != null || documentId.isNullOrBlank()) {
                    Toast.makeText(
                        this,
                        error ?: "Не удалось сохранить документ",
                        Toast.LENGTH_LONG,
                    ).show()
                    return@runOnUiThread
                }

                // On success the pending share is the new document's URL, not the original shared
                // value.
                val url = ShareIntentParser.documentUrl(subdomain, basename, documentId)
                openMainWithPendingShare("url", url, null)
            }
        }
    }

    private fun openMainWithPendingShare(type: String, value: String, title: String?) {
        // The share is stored before launching, so the main activity can read it once it receives
        // the share URI.
        storage.savePendingShare(type, value, title)
        val launch = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("lordefen://share")
            // These flags start the main activity from this share context and bring an existing
            // instance to the top instead of stacking a new copy.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        startActivity(launch)
        finish()
    }

    private class CollectionAdapter(
        private val onClick: (Map<String, Any?>) -> Unit,
        private val savingIdProvider: () -> String?,
    ) : RecyclerView.Adapter<CollectionAdapter.Holder>() {

        private var items: List<Map<String, Any?>> = emptyList()

        /**
         * Replaces the whole list and redraws every cell; no diffing is done.
         */
        fun submit(next: List<Map<String, Any?>>) {
            items = next
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_share_collection, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int = items.size

        /**
         * The saving id is read at bind time, so each notifyDataSetChanged refreshes spinners and
         * dimming.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position], savingIdProvider(), onClick)
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val circle: FrameLayout = itemView.findViewById(R.id.shareCollectionCircle)
            private val glyph: TextView = itemView.findViewById(R.id.shareCollectionGlyph)
            private val name: TextView = itemView.findViewById(R.id.shareCollectionName)
            private val spinner: ProgressBar = itemView.findViewById(R.id.shareCollectionSpinner)

            fun bind(
                collection: Map<String, Any?>,
                savingId: String?,
                onClick: (Map<String, Any?>) -> Unit,
            ) {
                val id = collection["id"] as? String
                val collectionName = collection["name"] as? String ?: ""
                // Only a stored Boolean true counts as private; a missing or non-Boolean value
                // shows the name's initial.
                val isPrivate = collection["isPrivate"] as? Boolean == true
                val color = collection["color"] as? String

                name.text = collectionName
                circle.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(parseColorOrDefault(color))
                }
                glyph.text = if (isPrivate) {
                    "🔒"
                } else {
                    // Takes the first character of the trimmed name, or a bullet when the name is
                    // empty.
                    collectionName.trim().take(1).ifEmpty { "•" }
                }

                val isSaving = id != null && id == savingId
                spinner.visibility = if (isSaving) View.VISIBLE else View.GONE
                glyph.visibility = if (isSaving) View.INVISIBLE else View.VISIBLE
                // While any save runs, every cell except the one being saved is faded.
                itemView.alpha = if (savingId != null && !isSaving) 0.45f else 1f
                itemView.setOnClickListener { onClick(collection) }
            }

            /**
             * A missing, blank or unparseable colour falls back to a fixed grey. A colour given
             * without the leading hash has one added before parsing.
             */
            private fun parseColorOrDefault(hex: String?): Int {
                if (hex.isNullOrBlank()) return Color.parseColor("#AEAEB2")
                return try {
                    Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
                } catch (_: Exception) {
                    Color.parseColor("#AEAEB2")
                }
            }
        }
    }
}
