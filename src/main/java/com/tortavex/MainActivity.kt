/*
 * Runs the signed-in dashboard: a header, four tab buttons, a scroll area that one tab fills at a
 * time, a mini mixer for playing scanner feeds and an optional maintenance notice. Each show
 * method starts with beginTab, which clears the content and increments a render generation.
 * Background threads post their results back and draw only if the generation or the current tab
 * still matches. Settings edits call markPreferencesDirty, which debounces one upload of the whole
 * preferences payload. The top-level functions after the class hold the logic for headline row
 * taps and for the quiet-hours dialog.
 */
package com.tortavex

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * The dashboard: header, tab row, one tab's content, the mini mixer and the sponsor banner.
 */
class MainActivity : AppCompatActivity() {

    /**
     * name is the label on screen and the key in activeStreams and the stream stores. mount keys
     * listener counts and stream URLs, and agency picks the recordings list.
     */
    private data class ScannerFeed(val name: String, val mount: String, val agency: String)

    companion object {
        private const val TEXT_COLOR = "#F8FAFC"
        private const val MUTED_COLOR = "#94A3B8"
        private const val ACTIVE_COLOR = "#2563EB"
        private const val INACTIVE_COLOR = "#334155"
        /**
         * Quiet period after the last change before preferences are uploaded.
         */
        private const val PREFERENCE_SYNC_DELAY_MS = 2000L
        /**
         * Listener counts younger than this are not fetched again.
         */
        private const val LISTENER_COUNTS_MAX_AGE_MS = 60_000L
        /**
         * Ten minutes between membership refreshes started from the settings tab.
         */
        private const val MEMBERSHIP_CHECK_INTERVAL_MS = 10L * 60L * 1000L

        /**
         * Maps each section name to its show-switch key. The map's order sets the order of the
         * headline chips and the settings switches, and a key that was never stored reads as
         * shown.
         */
        private val SHOW_SECTION_KEYS = linkedMapOf(
            NotificationNavigation.SECTION_INCIDENTS to "show_incidents",
            NotificationNavigation.SECTION_ARRESTS to "show_arrest_reports",
            NotificationNavigation.SECTION_PRESS_RELEASES to "show_press_releases"
        )
    }

    private val scannerFeeds = listOf(
        ScannerFeed("Police Dispatch", "lhcpd", "lhcpd"),
        ScannerFeed("Fire Dispatch", "lhcfd", "lhcfd"),
        ScannerFeed("Sheriff Dispatch", "mcso", "mcso")
    )

    /**
     * Read from preferences on each access rather than cached, so the next caller sees any change
     * to the stored token.
     */
    val appToken: String?
        get() = authPrefs.getString("token", null)

    var mapLoadingView: View? = null
    /**
     * The arrest date list is fetched once and kept across map redraws. loading stops a second
     * fetch while one runs, and pull-to-refresh clears loaded to force a new fetch.
     */
    var arrestMapDateOptions: List<HsfArrestMapDate> = emptyList()
    var arrestMapDateOptionsLoading = false
    var arrestMapDateOptionsLoaded = false

    /**
     * preferencesDirty marks changes not yet sent. The change version counts every change and is
     * handed to the upload task together with the payload.
     */
    var preferencesDirty = false
    var preferencesSyncInFlight = false
    var preferencesChangeVersion = 0
    /**
     * Stops a second settings refresh from the server while one is still running.
     */
    var settingsRefreshInFlight = false

    /**
     * Names of feeds that are playing or starting, kept in insertion order, which also sets their
     * order in the mini mixer text.
     */
    val activeStreams = linkedSetOf<String>()
    /**
     * 0 means never loaded, and refreshCurrentTab resets it to 0 to force a fetch.
     */
    var listenerCountsLoadedAt = 0L

    private val authPrefs by lazy { getSharedPreferences("hsf_auth", Context.MODE_PRIVATE) }
    private val settingsPrefs by lazy { getSharedPreferences("hsf_settings", Context.MODE_PRIVATE) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single shared runnable, so removeCallbacks can cancel a pending sync before a new one is
     * posted.
     */
    private val preferenceSyncRunnable = Runnable { startPreferenceSync() }

    private lateinit var container: LinearLayout
    private lateinit var scroll: ScrollView
    private var currentTab = ""
    /**
     * Incremented by each beginTab, and async results compare the value they captured against it.
     */
    private var renderGeneration = 0
    /**
     * Kept across tab switches within this activity. showHeadlines moves it to the first visible
     * section if its own section was switched off.
     */
    private var headlineSection = NotificationNavigation.SECTION_INCIDENTS
    private var headlineSearchTerm: String? = null
    private var mapWebView: WebView? = null
    private var listenerCounts: Map<String, Int> = emptyMap()
    /**
     * The scanner agency whose recordings are shown, so only one can be open at a time.
     * archiveFiles is null while that list loads.
     */
    private var openArchiveAgency: String? = null
    private var archiveFiles: List<HsfArchiveFile>? = null
    /**
     * 0 means membership has not been checked yet in this activity.
     */
    private var membershipCheckedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenSecurity.protect(this)
        setContentView(R.layout.activity_dashboard)

        NotificationChannels.createAll(this)
        FcmTokenManager.refreshAndStore(this)
        NotificationPermissionHelper.requestIfNeeded(this)
        AppSessionManager.checkDailyOrLogout(this)
        // If no token is stored after the daily session check, the activity closes before any view
        // is bound or any listener is set.
        if (appToken.isNullOrBlank()) {
            finish()
            return
        }

        container = findViewById(R.id.contentContainer)
        scroll = findViewById(R.id.contentScroll)
        findViewById<TextView>(R.id.headerTitle).text = getString(R.string.app_name)
        // Shows the name, or the email when the name is missing or blank.
        findViewById<TextView>(R.id.headerSubtitle).text =
            authPrefs.getString("name", null)?.ifBlank { null } ?: authPrefs.getString("email", "")
        findViewById<Button>(R.id.tabMap).setOnClickListener { showMap() }
        findViewById<Button>(R.id.tabHeadlines).setOnClickListener { showHeadlines() }
        findViewById<Button>(R.id.tabScanners).setOnClickListener { showScanners() }
        findViewById<Button>(R.id.settingsGear).setOnClickListener { showSettings() }
        findViewById<Button>(R.id.miniMixerButton).setOnClickListener { stopAllStreams() }
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.contentSwipeRefresh)
        swipeRefresh.setOnRefreshListener {
            // The spinner is dismissed at once, because each tab shows its own loading text
            // instead.
            swipeRefresh.isRefreshing = false
            refreshCurrentTab()
        }

        SponsorLogoLoader.loadServproLogo(findViewById(R.id.sponsorBannerImage))
        loadMaintenanceBanner()
        AppUpdateChecker.checkIfDue(this)

        // Feeds that were saved as active are reloaded so the mini mixer lists them.
        activeStreams.addAll(StreamStateStore.loadActiveFeeds(this))
        updateMiniMixer()
        openStartTab(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent, and that intent's section
        // extra, if any, then picks the tab.
        setIntent(intent)
        openStartTab(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // The service may have dropped feeds meanwhile, and an opened article is now seen.
        activeStreams.clear()
        activeStreams.addAll(StreamStateStore.loadActiveFeeds(this))
        updateMiniMixer()
        if (currentTab == "headlines" || currentTab == "scanners") refreshCurrentTab()
    }

    override fun onPause() {
        super.onPause()
        // Saves the offset of the tab on screen so beginTab can restore it the next time it
        // switches to that tab.
        if (currentTab.isNotEmpty()) LaunchState.setScrollPosition(this, currentTab, scroll.scrollY)
    }

    override fun onDestroy() {
        handler.removeCallbacks(preferenceSyncRunnable)
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, rounding. For example, 12 at density 2.0 gives 24.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    fun scaledTextSize(baseSp: Float): Float = FontSizeManager.scaled(this, baseSp)

    /**
     * A notification's section extra wins over the saved tab and clears any search term. Otherwise
     * the tab saved by LaunchState opens, and any unknown name falls back to the map.
     */
    private fun openStartTab(intent: Intent?) {
        val section = intent?.getStringExtra(NotificationNavigation.EXTRA_OPEN_HEADLINES_SECTION)
        if (!section.isNullOrBlank()) {
            headlineSection = section
            headlineSearchTerm = null
            showHeadlines()
            return
        }
        when (LaunchState.getLastTab(this)) {
            "headlines" -> showHeadlines()
            "scanners" -> showScanners()
            "settings" -> showSettings()
            else -> showMap()
        }
    }

    private fun refreshCurrentTab() {
        when (currentTab) {
            "headlines" -> showHeadlines()
            "scanners" -> {
                // Resetting the timestamp makes loadScannerListenerCounts fetch again instead of
                // reusing counts under a minute old.
                listenerCountsLoadedAt = 0L
                showScanners()
            }
            "settings" -> showSettings()
            else -> {
                // Clearing loaded makes showMap fetch the arrest date list again.
                arrestMapDateOptionsLoaded = false
                showMap()
            }
        }
    }

    /**
     * Clears the content area for a tab and returns the render generation, which async work
     * compares before it draws so that a newer render wins.
     */
    private fun beginTab(tab: String): Int {
        // The offset of the tab being left is saved before the container is cleared.
        if (currentTab.isNotEmpty() && currentTab != tab) {
            LaunchState.setScrollPosition(this, currentTab, scroll.scrollY)
        }
        // A redraw of the same tab does not restore the saved offset. Only a switch to a different
        // tab does.
        val restoreScroll = currentTab != tab
        currentTab = tab
        LaunchState.setLastTab(this, tab)
        container.removeAllViews()
        // The map references are dropped together with the views, so showMapError only removes a
        // WebView that belongs to the current drawing.
        mapLoadingView = null
        mapWebView = null
        mapOf(
            "map" to R.id.tabMap,
            "headlines" to R.id.tabHeadlines,
            "scanners" to R.id.tabScanners,
            "settings" to R.id.settingsGear
        ).forEach { (name, id) ->
            findViewById<Button>(id).backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(if (name == tab) ACTIVE_COLOR else INACTIVE_COLOR))
        }
        if (restoreScroll) {
            val position = LaunchState.getScrollPosition(this, tab)
            // Posted so the scroll runs after the new content is laid out. ScrollView clamps an
            // offset that lies beyond the content.
            scroll.post { scroll.scrollTo(0, position) }
        }
        return ++renderGeneration
    }

    // ---- Headlines ----

    fun showHeadlines() {
        val generation = beginTab("headlines")
        // A section is visible unless its switch was turned off. For example, with arrests off the
        // list holds incidents and press releases.
        val visibleSections = SHOW_SECTION_KEYS.filter { settingsPrefs.getBoolean(it.value, true) }.keys.toList()
        if (visibleSections.isEmpty()) {
            container.addView(EmptyStateUi.create(this, "No headline sections", "Every headline list is switched off in Settings."))
            return
        }
        if (headlineSection !in visibleSections) headlineSection = visibleSections.first()

        val searchRow = addRow()
        val searchInput = EditText(this).apply {
            hint = "Search headlines"
            setText(headlineSearchTerm.orEmpty())
            setSingleLine()
            setTextColor(Color.parseColor(TEXT_COLOR))
            setHintTextColor(Color.parseColor(MUTED_COLOR))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        searchRow.addView(searchInput)
        addButton(searchRow, "Search") {
            // A blank search becomes null, which means the plain headline list rather than a
            // search.
            headlineSearchTerm = searchInput.text.toString().trim().ifBlank { null }
            showHeadlines()
        }
        if (headlineSearchTerm != null) {
            addButton(searchRow, "Clear") {
                headlineSearchTerm = null
                showHeadlines()
            }
        }

        val chipRow = addRow()
        visibleSections.forEach { section ->
            addButton(chipRow, section, selected = section == headlineSection) {
                headlineSection = section
                showHeadlines()
            }
        }

        val loading = addText("Loading headlines…", 14f, MUTED_COLOR)
        // These values are captured now, so the worker uses this render's state even if the user
        // changes the section or the search term before it returns.
        val token = appToken.orEmpty()
        val term = headlineSearchTerm
        val section = headlineSection
        thread {
            val deviceId = DeviceIdentity.getId(this)
            // Pinned and seen lists are synced before the headlines are fetched, and the row
            // markers drawn later read them.
            PinnedArticleStore.syncFromServer(this, token, deviceId)
            SeenHeadlineStore.syncFromServer(this, token, deviceId)
            var message: String? = null
            val memberItems = try {
                if (term != null) {
                    HsfApiClient.searchHeadlines(token, term, deviceId, sectionKey(section)).let {
                        // The server's message is kept even on failure, so endSessionIfEnded can
                        // detect an ended session.
                        message = it.message
                        if (it.success) it.items else null
                    }
                } else {
                    HsfApiClient.getHeadlines(token, deviceId).let {
                        message = it.message
                        if (it.success) it.items else null
                    }
                }
            } catch (_: Exception) {
                // A thrown error counts as a failed response, so the fallback applies, and a
                // failed search yields an empty list rather than the RSS feed.
                null
            }
            // When the member feed fails, the site's public RSS feeds fill the list instead.
            val items = memberItems ?: if (term == null) RssFeedClient.fetchLatest() else emptyList()

            runOnUiThread {
                // A result for an older render or a closing activity is dropped. For example,
                // generation 4 arriving after a tab switch has made it 5 draws nothing.
                if (generation != renderGeneration || isFinishing) return@runOnUiThread
                if (endSessionIfEnded(message)) return@runOnUiThread
                container.removeView(loading)
                renderHeadlines(items, section, term)
            }
        }
    }

    private fun renderHeadlines(items: List<HsfRssItem>, section: String, term: String?) {
        // A stored limit of 0, the default, shows every item in the section. For example, a limit
        // of 5 with 12 items shows the first 5 after pinned items are moved to the front.
        val limit = settingsPrefs.getInt("headline_limit_${sectionKey(section)}", 0)
        val sectionItems = PinnedArticleStore.sortPinnedFirst(this, items.filter { sectionOf(it) == section })
        val list = if (limit > 0) sectionItems.take(limit) else sectionItems

        addText(if (term != null) "$section matching \"$term\"" else section, 18f, TEXT_COLOR, bold = true)
        if (list.isEmpty()) {
            container.addView(
                EmptyStateUi.create(
                    this,
                    if (term != null) "No matches" else "No ${section.lowercase()} yet",
                    if (term != null) "Nothing in $section matches \"$term\"." else "Pull down to refresh."
                )
            )
            return
        }

        // Shared by every row's click listener so that opening one row can close the one opened
        // before. -1 means no row is open.
        val openRow = Ref.IntRef().apply { element = -1 }
        list.forEachIndexed { index, item -> addHeadlineRow(list, openRow, index, item) }
    }

    private fun addHeadlineRow(list: List<HsfRssItem>, openRow: Ref.IntRef, index: Int, item: HsfRssItem) {
        val pinned = PinnedArticleStore.isPinned(this, item.link)
        // Seen rows are muted and not bold, while unseen ones get a NEW marker after the date.
        val seen = SeenHeadlineStore.isSeen(this, item.link)
        val row = addCard()
        row.addView(textView((if (pinned) "PINNED · " else "") + item.displayTitle(), 15f, if (seen) MUTED_COLOR else TEXT_COLOR, bold = !seen))
        row.addView(textView(item.pubDate + if (seen) "" else "  ·  NEW", 12f, MUTED_COLOR))

        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            // The index tag lets onListRowClick find an earlier row's panel within the same
            // parent.
            tag = headlinePanelTag(index)
        }
        row.addView(panel)
        panel.addView(textView(item.excerpt.ifBlank { "No summary available." }, 14f, TEXT_COLOR))
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        panel.addView(actions)
        // Created with an empty action, because onListRowClick binds the real one when the row
        // opens.
        val openButton = addButton(actions, "Open article") {}
        addButton(actions, if (pinned) "Unpin" else "Pin") {
            // Pinning and unpinning run off the UI thread.
            thread(block = ArticlePinToggleAction(this, item)::invoke)
        }
        // The listener receives the whole list, the shared open-row holder, this row's index, its
        // open button and its panel.
        row.setOnClickListener(MainActivityRowClickListener(list, openRow, index, openButton, panel, this))
    }

    fun openArticle(item: HsfRssItem) {
        // The article opens at once while marking it seen runs in the background. onRestart later
        // redraws the headlines tab.
        startActivity(ArticleViewerActivity.createIntent(this, item.link, item.pubDate, true))
        thread(block = ArticleMarkSeenAction(this, item)::invoke)
    }

    /**
     * Press release is checked before arrest report, so an item flagged as both goes under press
     * releases.
     */
    private fun sectionOf(item: HsfRssItem): String = when {
        item.isPressRelease -> NotificationNavigation.SECTION_PRESS_RELEASES
        item.isArrestReport -> NotificationNavigation.SECTION_ARRESTS
        else -> NotificationNavigation.SECTION_INCIDENTS
    }

    /**
     * Maps a section name to the key used in the server search and in the headline_limit_ setting
     * name. Any other name maps to incidents.
     */
    private fun sectionKey(section: String): String = when (section) {
        NotificationNavigation.SECTION_ARRESTS -> "arrests"
        NotificationNavigation.SECTION_PRESS_RELEASES -> "press_releases"
        else -> "incidents"
    }

    // ---- Incident map ----

    fun showMap() {
        beginTab("map")
        val token = appToken.orEmpty()
        val mode = IncidentMapSettings.getMapMode(this)

        // Tapping the mode that is already selected does nothing, because addChoiceRow skips it.
        addChoiceRow(listOf("incidents" to "Incidents", "arrests" to "Arrests"), mode) {
            IncidentMapSettings.setMapMode(this, it)
            markPreferencesDirty()
            showMap()
        }

        if (mode == "arrests") {
            // Starts the date fetch only once. While it runs, or until the loaded flag is set,
            // this method draws only a loading line.
            if (!arrestMapDateOptionsLoaded && !arrestMapDateOptionsLoading) {
                arrestMapDateOptionsLoading = true
                thread(block = ArrestMapDateOptionsLoad(token, this)::invoke)
            }
            // Returns before the WebView is created, so no map loads until the dates are known.
            if (!arrestMapDateOptionsLoaded) {
                addText("Loading arrest dates…", 14f, MUTED_COLOR)
                return
            }
            if (arrestMapDateOptions.isEmpty()) {
                addText("No arrest dates are available.", 14f, MUTED_COLOR)
            } else {
                addChoiceRow(
                    arrestMapDateOptions.map { it.date to "${it.label} (${it.count})" },
                    IncidentMapSettings.getArrestDate(this)
                ) {
                    IncidentMapSettings.setArrestDate(this, it)
                    markPreferencesDirty()
                    showMap()
                }
            }
        } else {
            // Lookback choices carry the hour count as text, which is parsed back with toInt when
            // one is picked.
            addChoiceRow(
                listOf(12, 24, 48, 72).map { it.toString() to "${it}h" },
                IncidentMapSettings.getLookbackHours(this).toString()
            ) {
                IncidentMapSettings.setLookbackHours(this, it.toInt())
                markPreferencesDirty()
                showMap()
            }
        }

        val loadingView = addText("Loading map…", 14f, MUTED_COLOR)
        mapLoadingView = loadingView
        // JavaScript and DOM storage are switched on for the map page.
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Hides this render's own loading line once the page finishes.
                    loadingView.visibility = View.GONE
                }
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(480))
        }
        container.addView(webView)
        mapWebView = webView
        // On a worker thread, MapSessionLoader receives the token, the map URL built from the
        // current settings and the WebView to load into.
        thread(block = MapSessionLoader(token, IncidentMapSettings.buildMapUrl(this), this, webView)::invoke)
    }

    fun showMapError(message: String) {
        // Ignored after a switch away from the map. An ended-session message signs out instead of
        // showing the error.
        if (currentTab != "map" || endSessionIfEnded(message)) return
        mapWebView?.let { container.removeView(it) }
        mapWebView = null
        container.addView(EmptyStateUi.create(this, "Map unavailable", message))
    }

    // ---- Scanners ----

    fun showScanners() {
        beginTab("scanners")
        addText("Live Scanners", 18f, TEXT_COLOR, bold = true)

        scannerFeeds.forEach { feed ->
            val playing = feed.name in activeStreams
            val card = addCard()
            card.addView(textView(feed.name, 16f, TEXT_COLOR, bold = true))
            // A feed in activeStreams with no saved start time is still connecting, for example
            // while its stream URL is being fetched.
            val status = when {
                !playing -> "Stopped"
                StreamStateStore.loadStartedAt(this, feed.name) > 0L -> "Playing"
                else -> "Starting…"
            }
            // Counts are keyed by mount, and a feed without a count shows a dash.
            val listeners = listenerCounts[feed.mount]?.let { "$it listening" } ?: "Listeners: –"
            card.addView(textView("$status  ·  $listeners", 13f, MUTED_COLOR))

            val volumeRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            card.addView(volumeRow)
            addButton(volumeRow, if (playing) "Stop" else "Play") { toggleFeed(feed) }
            val volume = StreamVolumeStore.getVolume(this, feed.name)
            val volumeLabel = textView("$volume%", 13f, TEXT_COLOR)
            val seekBar = SeekBar(this).apply {
                max = 100
                progress = volume
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            // The listener receives the label, the feed name and the starting volume.
            seekBar.setOnSeekBarChangeListener(ScannerVolumeSeekBarListener(volumeLabel, this, feed.name, volume))
            volumeRow.addView(seekBar)
            volumeRow.addView(volumeLabel)

            val archiveOpen = openArchiveAgency == feed.agency
            addButton(card, if (archiveOpen) "Hide recordings" else "Recordings") { toggleArchive(feed.agency) }
            if (archiveOpen) {
                val files = archiveFiles
                when {
                    // null means the list is still loading, while empty means the server had no
                    // files or the request failed.
                    files == null -> card.addView(textView("Loading recordings…", 13f, MUTED_COLOR))
                    files.isEmpty() -> card.addView(textView("No recordings.", 13f, MUTED_COLOR))
                    else -> files.forEach { file ->
                        addButton(card, "${file.title} (${file.day})") {
                            startActivity(ArticleViewerActivity.createMemberPageIntent(this, file.url))
                        }
                    }
                }
            }
        }

        // Shows the minutes left or Off. The 15, 30 and 60 buttons set a timer, and Off clears it.
        val remaining = SleepTimerStore.remainingMinutes(this)
        addText("Sleep timer: " + if (remaining > 0) "$remaining min left" else "Off", 14f, TEXT_COLOR)
        val sleepRow = addRow()
        listOf(15, 30, 60).forEach { minutes -> addButton(sleepRow, "${minutes}m") { setSleepTimer(minutes) } }
        addButton(sleepRow, "Off") { setSleepTimer(0) }

        // Called on every draw, but the minute-long age check limits how often it fetches.
        loadScannerListenerCounts()
    }

    private fun toggleFeed(feed: ScannerFeed) {
        // Stopping removes the feed, saves the set and clears the feed's start time before telling
        // the service to stop it.
        if (feed.name in activeStreams) {
            activeStreams.remove(feed.name)
            persistStreamState()
            StreamStateStore.clearStartedAt(this, feed.name)
            startService(ScannerAudioService.intent(this, ScannerAudioService.ACTION_STOP, feed.name))
        } else {
            activeStreams.add(feed.name)
            persistStreamState()
            // A cached URL that is still valid plays at once. Otherwise ScannerFeedStarter fetches
            // a URL on a worker thread, and the feed shows Starting meanwhile.
            val cachedUrl = StreamUrlCache.getValidUrl(this, feed.mount)
            if (cachedUrl != null) {
                startScannerService(feed.name, cachedUrl)
                markScannerFeedActive(feed.name)
            } else {
                thread(block = ScannerFeedStarter(appToken.orEmpty(), feed.mount, this, feed.name)::invoke)
            }
        }
        updateMiniMixer()
        // Redraws so the button and the status change right away.
        showScanners()
    }

    private fun toggleArchive(agency: String) {
        // A second tap on the open agency closes its recordings.
        if (openArchiveAgency == agency) {
            openArchiveAgency = null
            showScanners()
            return
        }
        openArchiveAgency = agency
        // Cleared so the card shows loading rather than the previous agency's files.
        archiveFiles = null
        val token = appToken.orEmpty()
        thread {
            val result = try {
                HsfApiClient.getArchiveFiles(token, agency, DeviceIdentity.getId(this))
            } catch (_: Exception) {
                null
            }
            runOnUiThread {
                // Dropped if the user closed the recordings or opened another agency meanwhile.
                if (openArchiveAgency != agency) return@runOnUiThread
                archiveFiles = result?.files.orEmpty()
                // A failure still sets an empty list. A server error shows its message, but a
                // thrown error shows nothing.
                if (result != null && !result.success) ErrorUi.showLong(this, result.message ?: "Could not load recordings.")
                if (currentTab == "scanners") showScanners()
            }
        }
        showScanners()
    }

    private fun setSleepTimer(minutes: Int) {
        if (minutes > 0) SleepTimerStore.setTimer(this, minutes) else SleepTimerStore.clear(this)
        // The service is told only when something is playing. Otherwise the timer is just stored.
        if (activeStreams.isNotEmpty()) {
            startService(ScannerAudioService.intent(this, ScannerAudioService.ACTION_SLEEP_TIMER))
        }
        showScanners()
    }

    fun startScannerService(feedName: String, url: String) {
        // Starts the audio as a foreground service, with the stream URL as an extra on the play
        // action.
        ContextCompat.startForegroundService(
            this,
            ScannerAudioService.intent(this, ScannerAudioService.ACTION_PLAY, feedName)
                .putExtra(ScannerAudioService.EXTRA_STREAM_URL, url)
        )
    }

    /**
     * Records a start time, which turns the feed's status from Starting to Playing, and redraws if
     * the scanners tab is shown.
     */
    fun markScannerFeedActive(feedName: String) {
        activeStreams.add(feedName)
        StreamStateStore.saveStartedAt(this, feedName)
        persistStreamState()
        updateMiniMixer()
        if (currentTab == "scanners") showScanners()
    }

    fun persistStreamState() {
        // Saves a copy of the set rather than the live set.
        StreamStateStore.saveActiveFeeds(this, activeStreams.toSet())
    }

    fun updateMiniMixer() {
        // The mixer is hidden while nothing plays.
        findViewById<View>(R.id.miniMixer).visibility = if (activeStreams.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.miniMixerText).text = "Playing: " + activeStreams.joinToString(", ")
    }

    private fun stopAllStreams() {
        startService(ScannerAudioService.intent(this, ScannerAudioService.ACTION_STOP_ALL))
        // Start times are cleared before the set is emptied, because the loop needs the feed
        // names.
        activeStreams.forEach { StreamStateStore.clearStartedAt(this, it) }
        activeStreams.clear()
        persistStreamState()
        updateMiniMixer()
        if (currentTab == "scanners") showScanners()
    }

    fun setScannerVolume(feedName: String, volume: Int) {
        StreamVolumeStore.saveVolume(this, feedName, volume)
        // Only a playing feed's service is told about the change.
        if (feedName in activeStreams) {
            startService(ScannerAudioService.intent(this, ScannerAudioService.ACTION_SET_VOLUME, feedName))
        }
    }

    fun loadScannerListenerCounts() {
        val now = System.currentTimeMillis()
        // For example, counts loaded 30 s ago return at once, while counts loaded 70 s ago are
        // fetched again. The timestamp is set before the fetch, so draws during the fetch don't
        // start a second one.
        if (listenerCountsLoadedAt > 0L && now - listenerCountsLoadedAt < LISTENER_COUNTS_MAX_AGE_MS) return
        listenerCountsLoadedAt = now
        val token = appToken.orEmpty()
        thread {
            val deviceId = DeviceIdentity.getId(this)
            // Each feed is queried separately, and a failed or unsuccessful request only leaves
            // that feed out of the map.
            val counts = scannerFeeds.mapNotNull { feed ->
                try {
                    HsfApiClient.getStreamStats(token, feed.mount, deviceId)
                        .takeIf { it.success }?.listeners?.let { feed.mount to it }
                } catch (_: Exception) {
                    null
                }
            }.toMap()
            runOnUiThread {
                listenerCounts = counts
                if (currentTab == "scanners" && !isFinishing) showScanners()
            }
        }
    }

    // ---- Settings ----

    fun showSettings(refresh: Boolean = true) {
        beginTab("settings")
        val token = appToken.orEmpty()
        // refresh is false for redraws caused by local edits or by the refresh's own result, so
        // those redraws start no further server calls.
        if (refresh) {
            // Local changes not yet sent win over the server's copy.
            if (!settingsRefreshInFlight && !preferencesDirty) {
                settingsRefreshInFlight = true
                // The callback redraws with refresh off, and only if settings is still the current
                // tab.
                thread(block = PreferencesRefresher(token, this) {
                    if (currentTab == "settings") showSettings(false)
                }::invoke)
            }
            val now = System.currentTimeMillis()
            // Membership is refreshed on the first visit and then at most once per ten minutes.
            if (membershipCheckedAt == 0L || now - membershipCheckedAt > MEMBERSHIP_CHECK_INTERVAL_MS) {
                membershipCheckedAt = now
                thread(block = MembershipRefresher(token, this, authPrefs)::invoke)
            }
        }

        addText("Account", 18f, TEXT_COLOR, bold = true)
        addText(authPrefs.getString("name", "").orEmpty(), 15f, TEXT_COLOR)
        addText(authPrefs.getString("email", "").orEmpty(), 14f, MUTED_COLOR)
        // Stored as a comma-joined list at sign-in, and a blank value shows none.
        addText("Membership levels: " + authPrefs.getString("membership_level_ids", "").orEmpty().ifBlank { "none" }, 14f, MUTED_COLOR)

        addText("Font size: " + FontSizeManager.label(this), 18f, TEXT_COLOR, bold = true)
        val fontRow = addRow()
        addButton(fontRow, "A-") { changeFontSize { FontSizeManager.decrease(this) } }
        addButton(fontRow, "A+") { changeFontSize { FontSizeManager.increase(this) } }
        addButton(fontRow, "Reset") { changeFontSize { FontSizeManager.reset(this) } }

        addText("Quiet hours", 18f, TEXT_COLOR, bold = true)
        // Each switch saves at once and schedules an upload.
        addSwitch("Hold alerts during quiet hours", QuietHoursManager.isEnabled(this)) {
            QuietHoursManager.setEnabled(this, it)
            markPreferencesDirty()
        }
        addText(
            QuietHoursManager.formatMinute(QuietHoursManager.getStartMinute(this)) + " to " +
                QuietHoursManager.formatMinute(QuietHoursManager.getEndMinute(this)) +
                if (QuietHoursManager.isPriorityMuted(this)) ", priority alerts muted" else ", priority alerts allowed",
            14f,
            MUTED_COLOR
        )
        addButton(container, "Edit quiet hours") { showQuietHoursEditor() }

        addText("Headline lists", 18f, TEXT_COLOR, bold = true)
        SHOW_SECTION_KEYS.forEach { (section, key) ->
            addSwitch("Show $section", settingsPrefs.getBoolean(key, true)) {
                settingsPrefs.edit().putBoolean(key, it).apply()
                markPreferencesDirty()
            }
        }

        addText("Push alerts", 18f, TEXT_COLOR, bold = true)
        // These switches also change the push topic through PushPreferencesManager.
        listOf("push_priority" to "Press releases & priority alerts", "push_arrest_reports" to "Arrest reports").forEach { (key, label) ->
            addSwitch(label, settingsPrefs.getBoolean(key, true)) {
                settingsPrefs.edit().putBoolean(key, it).apply()
                PushPreferencesManager.updateTopic(this, key, it)
                markPreferencesDirty()
            }
        }
        addButton(container, "Notification settings") {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        addText("App", 18f, TEXT_COLOR, bold = true)
        addText("Version 3.0 (85)", 14f, TEXT_COLOR)
        val latestView = addText("Checking the latest version…", 14f, MUTED_COLOR)
        // The text is filled in when the callback arrives.
        AppUpdateChecker.getLatestInfo(this) { info ->
            latestView.text = if (info == null) "Latest version unknown." else "Latest version: ${info.versionName} (${info.versionCode})"
        }
        val updateButton = addButton(container, "Check for updates") { AppUpdateChecker.check(this) }
        AppUpdateChecker.checkAvailable(this) { info ->
            if (info != null) updateButton.text = "Update to ${info.versionName}"
        }
        addButton(container, "Debug info") {
            AlertDialog.Builder(this)
                .setTitle("Debug info")
                .setMessage(DebugScreenInfo.build(this))
                .setPositiveButton("Close", null)
                .show()
        }
        addButton(container, "Sign out") {
            AppSessionManager.logout(this)
            finish()
        }
    }

    /**
     * The redraw picks up the new scale, because textView reads scaledTextSize for each view.
     */
    private fun changeFontSize(change: () -> Unit) {
        change()
        markPreferencesDirty()
        showSettings(false)
    }

    private fun showQuietHoursEditor() {
        fun numberField(hint: String) = EditText(this).apply {
            this.hint = hint
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val startHourText = numberField("Start hour (0-23)")
        val startMinuteText = numberField("Start minute (0-59)")
        val endHourText = numberField("End hour (0-23)")
        val endMinuteText = numberField("End minute (0-59)")
        val mutedRadio = RadioButton(this).apply {
            // Generated ids let the RadioGroup track the checked button and let the save handler
            // compare against them.
            id = View.generateViewId()
            text = "Mute priority alerts"
        }
        val allowedRadio = RadioButton(this).apply {
            id = View.generateViewId()
            text = "Allow priority alerts"
        }
        val radioGroup = RadioGroup(this).apply {
            addView(mutedRadio)
            addView(allowedRadio)
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            listOf(startHourText, startMinuteText, endHourText, endMinuteText, radioGroup).forEach { addView(it) }
        }
        // The dialog's buttons exist only after it is shown, so the show listener fills the fields
        // and takes over Save.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Quiet hours")
            .setView(form)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener(
            MainActivityDialogShowListener(
                dialog, startHourText, startMinuteText, endHourText, endMinuteText, radioGroup, mutedRadio, allowedRadio, this
            )
        )
        dialog.show()
    }

    // ---- Preference sync ----

    fun markPreferencesDirty() {
        // The version grows with each change and is handed to the upload task.
        preferencesDirty = true
        preferencesChangeVersion++
        schedulePreferenceSync()
    }

    /**
     * Changes made close together go out in one payload, and a failed send is tried again later.
     */
    fun schedulePreferenceSync() {
        // Removing the pending runnable first restarts the 2 s wait. For example, three changes 1
        // s apart produce one upload 2 s after the last change.
        handler.removeCallbacks(preferenceSyncRunnable)
        handler.postDelayed(preferenceSyncRunnable, PREFERENCE_SYNC_DELAY_MS)
    }

    private fun startPreferenceSync() {
        val token = appToken
        // Nothing starts while an upload runs, when nothing has changed, or when there is no
        // token.
        if (preferencesSyncInFlight || !preferencesDirty || token.isNullOrBlank()) return
        preferencesSyncInFlight = true
        // The payload is built now on the UI thread, together with the change version it reflects.
        thread(
            block = PreferenceSyncTask(
                token,
                UserPreferencesSync.buildPayload(this),
                DeviceIdentity.getId(this),
                this,
                preferencesChangeVersion
            )::invoke
        )
    }

    // ---- Chrome ----

    private fun loadMaintenanceBanner() {
        thread {
            val banner = try {
                MaintenanceBannerManager.fetch()
            } catch (_: Exception) {
                null
            }
            runOnUiThread {
                // A failed fetch or an inactive banner shows nothing.
                if (banner == null || !banner.active || isFinishing) return@runOnUiThread
                val notice = textView(
                    banner.title + if (banner.message.isNotBlank()) "\n" + banner.message else "",
                    14f,
                    "#111827"
                ).apply {
                    setBackgroundColor(Color.parseColor("#FACC15"))
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                }
                // Index 1 places the notice right after the dashboard root's first child.
                findViewById<LinearLayout>(R.id.dashboardRoot).addView(notice, 1)
            }
        }
    }

    /**
     * Returns true after signing out and closing, so callers stop drawing.
     */
    private fun endSessionIfEnded(message: String?): Boolean {
        if (!AccountSessionNotice.isSessionEnded(message)) return false
        ErrorUi.showLong(this, AccountSessionNotice.oneLoginWarning)
        AppSessionManager.logout(this)
        finish()
        return true
    }

    /**
     * Text size goes through the font scale, with 4 dp of padding above and below.
     */
    private fun textView(text: String, sizeSp: Float, color: String, bold: Boolean = false) =
        TextView(this).apply {
            this.text = text
            textSize = scaledTextSize(sizeSp)
            setTextColor(Color.parseColor(color))
            if (bold) setTypeface(null, Typeface.BOLD)
            setPadding(0, dp(4), 0, dp(4))
        }

    private fun addText(text: String, sizeSp: Float, color: String, bold: Boolean = false): TextView =
        textView(text, sizeSp, color, bold).also { container.addView(it) }

    private fun addRow(): LinearLayout =
        LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }.also { container.addView(it) }

    private fun addCard(): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setBackgroundResource(R.drawable.bg_card_dark)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        }.also { container.addView(it) }

    private fun addButton(parent: ViewGroup, label: String, selected: Boolean = false, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label
            isAllCaps = false
            backgroundTintList = ColorStateList.valueOf(Color.parseColor(if (selected) ACTIVE_COLOR else INACTIVE_COLOR))
            setTextColor(Color.parseColor(TEXT_COLOR))
            setOnClickListener { onClick() }
        }.also { parent.addView(it) }

    /**
     * The button for the selected value ignores taps, so onChoose only sees real changes.
     */
    private fun addChoiceRow(choices: List<Pair<String, String>>, selected: String, onChoose: (String) -> Unit) {
        val row = addRow()
        choices.forEach { (value, label) ->
            addButton(row, label, selected = value == selected) { if (value != selected) onChoose(value) }
        }
    }

    private fun addSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        container.addView(SwitchCompat(this).apply {
            text = label
            isChecked = checked
            textSize = scaledTextSize(14f)
            setTextColor(Color.parseColor(TEXT_COLOR))
            // The listener is attached after isChecked is set, so the initial value does not
            // trigger onChange.
            setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
        })
    }
}

/**
 * Tag shared by addHeadlineRow and onListRowClick for finding a row's panel by index.
 */
private fun headlinePanelTag(index: Int) = "headline_panel_$index"

/**
 * A tap opens this row's panel (its excerpt and the button that opens the article) and closes the
 * one open before; a tap on the open row closes it. The IntRef holds the open row's index, or -1.
 */
fun onListRowClick(
    list: List<HsfRssItem>,
    openRow: Ref.IntRef,
    index: Int,
    openButton: Button,
    panel: LinearLayout,
    activity: MainActivity,
    view: View
) {
    // For example, with row 2 open, a tap on row 5 hides panel 2 through its tag, shows panel 5
    // and sets the element to 5. Tapping row 5 again hides it and sets -1.
    val previous = openRow.element
    if (previous == index) {
        panel.visibility = View.GONE
        openRow.element = -1
        return
    }
    // Searches the clicked view's parent for the earlier panel.
    if (previous >= 0) {
        (view.parent as? ViewGroup)?.findViewWithTag<View>(headlinePanelTag(previous))?.visibility = View.GONE
    }
    panel.visibility = View.VISIBLE
    openRow.element = index
    val item = list[index]
    // The open button is bound only when its row opens, and it is bound to the item at this index.
    openButton.setOnClickListener { activity.openArticle(item) }
}

/**
 * Fills the quiet-hours editor from the stored window and routes its save button through
 * MainActivityEditClickListener, so that a bad entry keeps the dialog open.
 */
fun onDialogShow(
    dialog: AlertDialog,
    startHourText: EditText,
    startMinuteText: EditText,
    endHourText: EditText,
    endMinuteText: EditText,
    radioGroup: RadioGroup,
    mutedRadio: RadioButton,
    allowedRadio: RadioButton,
    activity: MainActivity,
    dialogInterface: android.content.DialogInterface
) {
    val start = QuietHoursManager.getStartMinute(activity)
    val end = QuietHoursManager.getEndMinute(activity)
    // Stored values are minutes since midnight. For example, 1350 fills 22 and 30.
    startHourText.setText((start / 60).toString())
    startMinuteText.setText((start % 60).toString())
    endHourText.setText((end / 60).toString())
    endMinuteText.setText((end % 60).toString())
    radioGroup.check(if (QuietHoursManager.isPriorityMuted(activity)) mutedRadio.id else allowedRadio.id)
    // Replacing the positive button's listener means a tap no longer dismisses the dialog by
    // itself.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        MainActivityEditClickListener(
            startHourText, startMinuteText, endHourText, endMinuteText, radioGroup, mutedRadio, allowedRadio, activity, dialog
        )
    )
}

/**
 * Checks the four fields (hours 0-23, minutes 0-59) and the radio choice, then saves the quiet-hours
 * window, closes the dialog and redraws the settings tab.
 */
fun onEditDialogClick(
    startHourText: EditText,
    startMinuteText: EditText,
    endHourText: EditText,
    endMinuteText: EditText,
    radioGroup: RadioGroup,
    mutedRadio: RadioButton,
    allowedRadio: RadioButton,
    activity: MainActivity,
    dialog: AlertDialog,
    view: View
) {
    val fields = listOf(startHourText to 23, startMinuteText to 59, endHourText to 23, endMinuteText to 59)
    // Non-numbers and out-of-range values become null. For example, 24 fails as an hour, while " 7
    // " passes after trimming.
    val values = fields.map { (field, max) -> field.text.toString().trim().toIntOrNull()?.takeIf { it in 0..max } }
    // Only the first bad field gets an inline error.
    val badField = values.indexOfFirst { it == null }
    if (badField >= 0) {
        val max = fields[badField].second
        fields[badField].first.error = "Enter a number from 0 to $max."
        ErrorUi.showShort(activity, "Enter hours from 0 to 23 and minutes from 0 to 59.")
        return
    }
    val checked = radioGroup.checkedRadioButtonId
    if (checked != mutedRadio.id && checked != allowedRadio.id) {
        ErrorUi.showShort(activity, "Choose whether priority alerts are muted.")
        return
    }

    // All four values are non-null here, because the check above returned on any null. For
    // example, 22 and 30 store 1350.
    QuietHoursManager.setStartMinute(activity, values[0]!! * 60 + values[1]!!)
    QuietHoursManager.setEndMinute(activity, values[2]!! * 60 + values[3]!!)
    QuietHoursManager.setPriorityMuted(activity, checked == mutedRadio.id)
    // Marked dirty before the dialog closes, so the change joins the debounced upload.
    activity.markPreferencesDirty()
    dialog.dismiss()
    activity.showSettings(false)
}
