/*
 * Shows one web page inside an in-app WebView, with optional login, article reactions, a pin
 * toggle and a posted-date label, each switched on by intent extras that the companion factories
 * set. onCreate reads the extras and hands off to login when a token is required but missing.
 * Otherwise it binds views and wires listeners, then either loads the URL directly or first asks
 * HsfApiClient for a session URL. Pin, reaction and session calls run on plain background threads
 * and touch views only inside runOnUiThread. When a page on the site's own host finishes loading,
 * the activity injects CSS and a script that hide site chrome, using a text zoom derived from the
 * user's font delta.
 */
package com.tortavex

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

class ArticleViewerActivity : AppCompatActivity() {

    /**
     * The extra keys are shared between the factory methods below and
     * onCreate/configurePostedDate, so renaming one key silently drops that setting back to the
     * default that onCreate supplies.
     */
    companion object {
        const val EXTRA_ARTICLE_URL = "article_url"
        const val EXTRA_REQUIRE_LOGIN = "require_login"
        const val EXTRA_SHOW_REACTIONS = "show_reactions"
        const val EXTRA_PUB_DATE = "pub_date"
        const val EXTRA_SHOW_POSTED_DATE = "show_posted_date"
        const val EXTRA_ALLOW_EXTERNAL_WEBVIEW = "allow_external_webview"

        /**
         * Builds the logged-in article intent: login and reactions are forced on, and the date
         * label shows only if the caller passes showPostedDate true with a non-blank pubDate.
         * External web view is not set, so onCreate reads false and off-site links leave the app.
         */
        fun createIntent(
            context: Context,
            articleUrl: String,
            pubDate: String = "",
            showPostedDate: Boolean = false
        ): Intent {
            return Intent(context, ArticleViewerActivity::class.java).apply {
                putExtra(EXTRA_ARTICLE_URL, articleUrl)
                putExtra(EXTRA_PUB_DATE, pubDate)
                putExtra(EXTRA_SHOW_POSTED_DATE, showPostedDate)
                putExtra(EXTRA_REQUIRE_LOGIN, true)
                putExtra(EXTRA_SHOW_REACTIONS, true)
            }
        }

        /**
         * Opens a URL without login or reactions. No date extras are set, so the posted-date label
         * stays hidden. External web view is also left unset (false), so links to other hosts are
         * handed to an external app.
         */
        fun createPublicIntent(
            context: Context,
            url: String
        ): Intent {
            return Intent(context, ArticleViewerActivity::class.java).apply {
                putExtra(EXTRA_ARTICLE_URL, url)
                putExtra(EXTRA_REQUIRE_LOGIN, false)
                putExtra(EXTRA_SHOW_REACTIONS, false)
            }
        }

        /**
         * Same as createPublicIntent, except that links to any host stay inside this WebView
         * instead of going to an external app.
         */
        fun createExternalWebIntent(
            context: Context,
            url: String
        ): Intent {
            return Intent(context, ArticleViewerActivity::class.java).apply {
                putExtra(EXTRA_ARTICLE_URL, url)
                putExtra(EXTRA_REQUIRE_LOGIN, false)
                putExtra(EXTRA_SHOW_REACTIONS, false)
                putExtra(EXTRA_ALLOW_EXTERNAL_WEBVIEW, true)
            }
        }

        /**
         * Requires a token like createIntent and keeps every link in-app, but hides the reaction
         * bar.
         */
        fun createMemberPageIntent(
            context: Context,
            url: String
        ): Intent {
            return Intent(context, ArticleViewerActivity::class.java).apply {
                putExtra(EXTRA_ARTICLE_URL, url)
                putExtra(EXTRA_REQUIRE_LOGIN, true)
                putExtra(EXTRA_SHOW_REACTIONS, false)
                putExtra(EXTRA_ALLOW_EXTERNAL_WEBVIEW, true)
            }
        }
    }

    /**
     * The lateinit views are assigned only after the login check in onCreate; on the early-finish
     * paths they stay uninitialized, which is why onBackPressed checks isInitialized.
     */
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var loadingOverlay: View
    private lateinit var postedDateView: TextView
    private lateinit var articlePinButton: ImageButton
    /**
     * Order matters: updateReactionButtons pairs these buttons by index with its own key list, so
     * both lists must keep the same order.
     */
    private lateinit var reactionButtons: List<Button>
    /**
     * Keyed by the same reaction strings the server returns in its counts map; a key missing here
     * is never displayed.
     */
    private var reactionCountViews: Map<String, TextView> = emptyMap()
    /**
     * Small markers that updateReactionButtons shows only for the key equal to selectedReaction.
     */
    private var reactionSelectedViews: Map<String, TextView> = emptyMap()

    private var articleUrl: String = ""
    /**
     * The URL actually loaded: either articleUrl itself or the session URL returned by
     * createArticleSession.
     */
    private var displayUrl: String = ""
    private var requireLogin: Boolean = true
    private var showReactions: Boolean = true
    private var allowExternalWebView: Boolean = false
    /**
     * Null means no reaction chosen, so every button is drawn with the inactive tint.
     */
    private var selectedReaction: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Called before setContentView, ahead of any content being shown.
        ScreenSecurity.protect(this)

        setContentView(R.layout.activity_article_viewer)

        // Trimmed so that a whitespace-only extra counts as blank and ends the activity below.
        articleUrl =
            intent.getStringExtra(EXTRA_ARTICLE_URL)
                ?.trim()
                .orEmpty()

        // Defaults to true when the extra is absent, so an intent built without the factories
        // requires login and shows reactions.
        requireLogin =
            intent.getBooleanExtra(
                EXTRA_REQUIRE_LOGIN,
                true
            )

        showReactions =
            intent.getBooleanExtra(
                EXTRA_SHOW_REACTIONS,
                true
            )

        allowExternalWebView =
            intent.getBooleanExtra(
                EXTRA_ALLOW_EXTERNAL_WEBVIEW,
                false
            )

        // Nothing to show without a URL; the activity closes before any view lookup.
        if (articleUrl.isBlank()) {
            finish()
            return
        }

        val token = getAppToken()

        // The URL is stored before LoginActivity starts so it can be reopened after sign-in;
        // finishing here leaves every lateinit view unassigned.
        if (requireLogin && token.isNullOrBlank()) {

            PendingNotificationStore
                .saveUrl(this, articleUrl)

            startActivity(
                Intent(this, LoginActivity::class.java)
            )

            finish()

            return
        }

        webView =
            findViewById(R.id.articleWebView)

        progress =
            findViewById(R.id.articleProgress)

        loadingOverlay =
            findViewById(R.id.articleLoadingOverlay)

        postedDateView =
            findViewById(R.id.articlePostedDate)

        val backButton: Button =
            findViewById(R.id.articleBackButton)

        articlePinButton =
            findViewById(R.id.articlePinButton)

        val refreshButton: Button =
            findViewById(R.id.articleRefreshButton)

        val sponsorBannerImage: ImageView =
            findViewById(R.id.articleSponsorBannerImage)

        // The banner is forced visible before its image is requested, whatever the layout
        // declares.
        sponsorBannerImage.visibility = View.VISIBLE
        SponsorLogoLoader.loadServproLogo(sponsorBannerImage)

        // These three need postedDateView and articlePinButton to be assigned already, so they
        // must stay after the findViewById calls above.
        configurePostedDate()
        configureArticlePinButton()
        // Runs even when reactions are hidden; it returns at once when there is no token.
        syncArticlePinsFromServer(token)

        reactionButtons = listOf(
            findViewById<Button>(R.id.reactionHeart),
            findViewById<Button>(R.id.reactionUp),
            findViewById<Button>(R.id.reactionPrayers),
            findViewById<Button>(R.id.reactionSmile),
            findViewById<Button>(R.id.reactionSad),
            findViewById<Button>(R.id.reactionDown)
        )

        // Count labels are hidden until a server result arrives, because updateReactionCounts
        // hides any count of zero.
        reactionCountViews = mapOf(
            "heart" to findViewById(R.id.reactionHeartCount),
            "thumbs_up" to findViewById(R.id.reactionUpCount),
            "prayers" to findViewById(R.id.reactionPrayersCount),
            "smile" to findViewById(R.id.reactionSmileCount),
            "sad" to findViewById(R.id.reactionSadCount),
            "thumbs_down" to findViewById(R.id.reactionDownCount)
        )

        reactionSelectedViews = mapOf(
            "heart" to findViewById(R.id.reactionHeartSelected),
            "thumbs_up" to findViewById(R.id.reactionUpSelected),
            "prayers" to findViewById(R.id.reactionPrayersSelected),
            "smile" to findViewById(R.id.reactionSmileSelected),
            "sad" to findViewById(R.id.reactionSadSelected),
            "thumbs_down" to findViewById(R.id.reactionDownSelected)
        )

        // Hiding the bar is the only UI step here; configureReactions and loadReactionCounts check
        // showReactions on their own and return early.
        findViewById<View>(R.id.reactionBar).visibility =
            if (showReactions) View.VISIBLE else View.GONE

        // Back walks the WebView history first and closes the activity only when there is none,
        // the same rule as onBackPressed.
        backButton.setOnClickListener {

            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }

        refreshButton.setOnClickListener {
            webView.reload()
        }

        // configureWebView must run before any loadUrl below so the client, cookies and JavaScript
        // setting apply to the first page.
        configureWebView()
        configureReactions()
        loadReactionCounts()

        // A blank token with requireLogin true has already returned above, so the else branch is
        // reached only when requireLogin is false, whether or not a token exists.
        if (requireLogin && !token.isNullOrBlank()) {
            loadArticleWithSession(token)
        } else {

            displayUrl = articleUrl

            webView.loadUrl(displayUrl)
        }
    }

    override fun onBackPressed() {

        // isInitialized guards the case where onCreate finished early before webView was assigned;
        // without it back would throw.
        if (::webView.isInitialized && webView.canGoBack()) {

            webView.goBack()

            return
        }

        super.onBackPressed()
    }

    /**
     * Reads the date extras straight from the intent instead of from fields, so it works on what
     * the factory stored.
     */
    private fun configurePostedDate() {

        val shouldShow =
            intent.getBooleanExtra(
                EXTRA_SHOW_POSTED_DATE,
                false
            )

        val pubDate =
            intent.getStringExtra(
                EXTRA_PUB_DATE
            )?.trim().orEmpty()

        // Either switch off is enough to hide the label; for example createIntent with its default
        // showPostedDate false hides it even when a pubDate is given.
        if (!shouldShow || pubDate.isBlank()) {
            postedDateView.visibility = View.GONE
            return
        }

        // formatPostedDate returns the raw string when parsing fails, so the label still shows
        // unparsed text rather than nothing.
        postedDateView.text =
            "POSTED: ${formatPostedDate(pubDate)}"

        postedDateView.visibility = View.VISIBLE
    }

    private fun configureArticlePinButton() {

        // Draws the current local state at once; the server sync in syncArticlePinsFromServer may
        // redraw it later.
        refreshArticlePinButton()

        articlePinButton.setOnClickListener {

            // The toggle talks to the server, so it runs off the main thread; a null or blank
            // token is passed as an empty string rather than skipped.
            thread {

                val token = getAppToken()

                val updatedPinned =
                    PinnedArticleStore.toggleWithServer(
                        this,
                        token.orEmpty(),
                        articleUrl,
                        DeviceIdentity.getId(this)
                    )

                runOnUiThread {

                    // A null result means the toggle failed; the button is left as it was and only
                    // a message is shown.
                    if (updatedPinned == null) {

                        ErrorUi.showShort(
                            this,
                            "Could not update pin."
                        )

                        return@runOnUiThread
                    }

                    ErrorUi.showShort(
                        this,
                        if (updatedPinned) "Post pinned." else "Post unpinned."
                    )

                    // The button is redrawn from PinnedArticleStore.isPinned rather than from
                    // updatedPinned, so it reflects whatever the store now holds.
                    refreshArticlePinButton()
                }

            }
        }
    }

    private fun syncArticlePinsFromServer(
        token: String?
    ) {

        // Without a token there is nothing to sync, and the button keeps the local state drawn
        // earlier.
        if (token.isNullOrBlank()) {
            return
        }

        thread {

            val synced =
                PinnedArticleStore.syncFromServer(
                    this,
                    token,
                    DeviceIdentity.getId(this)
                )

            // The button is redrawn only when the sync reports success; on failure it keeps the
            // earlier local state.
            if (synced) {

                runOnUiThread {
                    refreshArticlePinButton()
                }
            }

        }
    }

    /**
     * Reads the pinned flag from the local store each time, so it stays correct after both a
     * toggle and a sync.
     */
    private fun refreshArticlePinButton() {

        val pinned =
            PinnedArticleStore.isPinned(
                this,
                articleUrl
            )

        // The description names the action a tap would take, so a pinned article reads as "Unpin
        // article".
        articlePinButton.contentDescription =
            if (pinned) {
                "Unpin article"
            } else {
                "Pin article"
            }

        // The tint alone marks the state: the first color when pinned, the second when not.
        articlePinButton.setColorFilter(
            Color.parseColor(
                if (pinned) {
                    "#FACC15"
                } else {
                    "#64748B"
                }
            )
        )
    }

    /**
     * Produces month/day/year, then "at" and a 12-hour time with AM/PM, using US month names and
     * the device's default time zone.
     */
    private fun formatPostedDate(
        pubDate: String
    ): String {

        val date = parseRssDate(pubDate)

        return if (date != null) {

            SimpleDateFormat(
                "MM/dd/yyyy 'at' h:mm a",
                Locale.US
            ).format(date)

        } else {
            // Unparsable input is returned unchanged, so the label shows the feed's own text.
            pubDate
        }
    }

    /**
     * Tries each pattern in order and returns the first successful parse; a parse failure throws
     * and is swallowed, so the next pattern is tried.
     */
    private fun parseRssDate(
        pubDate: String
    ): Date? {

        // The four patterns cover a one- or two-digit day combined with either a numeric offset
        // (Z) or a zone name (z).
        val inputFormats = listOf(
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm:ss z"
        )

        for (format in inputFormats) {

            try {

                val date = SimpleDateFormat(format, Locale.US)
                    .parse(pubDate)

                if (date != null) {
                    return date
                }

            } catch (_: Exception) {
            }
        }

        // Reached only when every pattern failed, which formatPostedDate treats as "show the raw
        // string".
        return null
    }

    private fun configureWebView() {

        // CookieManager is process-wide, so this turns on cookies for every WebView in the app,
        // not just this one.
        CookieManager
            .getInstance()
            .setAcceptCookie(true)

        // JavaScript must stay on: evaluateJavascript in hideWebsiteChrome depends on it to run
        // the injected script.
        webView.settings.javaScriptEnabled =
            true

        webView.settings.domStorageEnabled =
            true

        webView.settings.loadWithOverviewMode =
            true

        webView.settings.useWideViewPort =
            true

        // Called without a URL, so the starting zoom uses the non-archive base; onPageFinished
        // later recomputes it for each page on the site's host.
        webView.settings.textZoom =
            articleTextZoom()

        // Matches the dark background used by the injected CSS and the error page, so the WebView
        // shows no light flash before content paints.
        webView.setBackgroundColor(
            Color.parseColor("#070B12")
        )

        webView.setLayerType(
            View.LAYER_TYPE_HARDWARE,
            null
        )

        // The client decides which links stay in-app and drives the progress bar and loading
        // overlay around each page load.
        webView.webViewClient =

            object : WebViewClient() {

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {

                    val url =
                        request?.url?.toString()

                    // Returning false with no URL lets the WebView handle the request itself.
                    if (url.isNullOrBlank()) {
                        return false
                    }

                    // Returning false keeps navigation inside the WebView: always when the intent
                    // allowed external web view, otherwise only for the site's own host or its
                    // subdomains.
                    if (allowExternalWebView || isHavasuUrl(url)) {
                        return false
                    }

                    // Links leaving the site open in an external app
                    try {

                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url)
                            )
                        )

                    } catch (_: Exception) {
                    }

                    // Returns true even if no app could open the link, so the WebView never loads
                    // an off-site page in this mode.
                    return true
                }

                // Both indicators come up at the start of every navigation, including reloads and
                // in-page link clicks.
                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {

                    progress.visibility =
                        View.VISIBLE

                    loadingOverlay.visibility =
                        View.VISIBLE
                }

                // The progress bar hides at once, but the overlay waits until after the script
                // injection below.
                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {

                    progress.visibility =
                        View.GONE

                    // Only pages on the site's host get the injected CSS and script; other pages
                    // opened in external mode are shown as served.
                    if (
                        view != null &&
                        !url.isNullOrBlank() &&
                        isHavasuUrl(url)
                    ) {
                        hideWebsiteChrome(
                            view,
                            url
                        )
                    }

                    // The overlay lifts 180 ms after the script is sent, so it covers the page
                    // briefly while the injected styles apply.
                    loadingOverlay.postDelayed(
                        {
                            loadingOverlay.visibility =
                                View.GONE
                        },
                        180
                    )
                }
            }
    }

    // Injects styles and an observer that keep the site's header, footer and admin elements hidden
    private fun hideWebsiteChrome(
        view: WebView,
        url: String
    ) {

        // Recomputed per URL, so moving from an article to an archive page raises the zoom. For
        // example, with delta 0 it goes from 82 to 100.
        val fontPercent =
            articleTextZoom(url)

        view.settings.textZoom =
            fontPercent

        // The style tag is looked up by id and reused, so repeated injections on the same page
        // overwrite one stylesheet instead of adding more. $fontPercent is put into the CSS, so
        // the page's base font size tracks the same number as the WebView textZoom. The hidden
        // selectors target headers, navigation, footers, admin bars, edit links, comments and the
        // page's own pin and reaction widgets, because the activity draws its own pin and reaction
        // controls.
        val script = """
            (function() {
                var style = document.getElementById('hsf-app-browser-style');
                if (!style) {
                    style = document.createElement('style');
                    style.id = 'hsf-app-browser-style';
                    document.head.appendChild(style);
                }

                style.innerHTML = `
                    html,
                    body {
                        font-size: $fontPercent% !important;
                        background: #070B12 !important;
                        color: #E2E8F0 !important;
                    }

                    body,
                    main,
                    article,
                    section,
                    .site,
                    .site-content,
                    .content-area,
                    .entry-content,
                    .page-content,
                    .post-content,
                    .elementor,
                    .elementor-widget-container {
                        font-size: 1em !important;
                    }

                    .hsf-loading-screen,
                    .hsf-topbar,
                    .hsf-nav,
                    .hsf-brand,
                    .hsf-live-badge,
                    .hsf-sponsor,
                    .hsf-live-dock,
                    .hsf-post-pin,
                    .hsf-post-pin-button,
                    .hsf-post-pin-label,
                    .hsf-post-pin-icon,
                    .hsf-post-pin-status {
                        display: none !important;
                        visibility: hidden !important;
                        height: 0 !important;
                        min-height: 0 !important;
                        overflow: hidden !important;
                    }

                    p,
                    li,
                    td,
                    th,
                    a,
                    span,
                    div,
                    input,
                    button,
                    select {
                        font-size: 1em !important;
                    }

                    h1 {
                        font-size: 1.55em !important;
                    }

                    h2 {
                        font-size: 1.35em !important;
                    }

                    h3 {
                        font-size: 1.18em !important;
                    }

                    html {
                        margin-top: 0 !important;
                    }

                    footer,
                    #wpadminbar,
                    #wp-admin-bar-root-default,
                    #wp-admin-bar-top-secondary,
                    .ab-top-menu,
                    .ab-sub-wrapper,
                    .screen-reader-shortcut,
                    .post-edit-link,
                    .edit-link,
                    .entry-edit-link,
                    .edit-post-link,
                    .edit,
                    .admin-bar,
                    .admin-only,
                    .logged-in-as,
                    .wp-admin-bar,
                    .wp-block-post-edit-link,
                    a[href*="/wp-admin/"],
                    a[href*="action=edit"],
                    a[href*="post.php?post="],
                    a[href*="edit.php"],
                    a[href*="customize.php"],
                    form[action*="wp-comments-post.php"] .logged-in-as,
                    #masthead,
                    #site-header,
                    #site-navigation,
                    #primary-menu,
                    #secondary-menu,
                    #menu-main-menu,
                    #menu-main-navigation,
                    #mobile-menu,
                    #colophon,
                    #footer,
                    #footer-widgets,
                    #footer-bottom,
                    #comments,
                    #respond,
                    #ios-link,
                    #android-link,
                    [id*="admin"],
                    [id*="Admin"],
                    [id*="footer"],
                    [id*="Footer"],
                    [id*="masthead"],
                    [id*="Masthead"],
                    [id*="site-header"],
                    [id*="SiteHeader"],
                    [id*="comment"],
                    [id*="Comment"],
                    [class*="admin"],
                    [class*="Admin"],
                    [class*="footer"],
                    [class*="Footer"],
                    [class*="masthead"],
                    [class*="Masthead"],
                    [class*="site-header"],
                    [class*="SiteHeader"],
                    [class*="navbar"],
                    [class*="Navbar"],
                    [class*="comment"],
                    [class*="Comment"],
                    [id*="colophon"],
                    [class*="colophon"],
                    .site-header,
                    .site-footer,
                    .footer,
                    .footer-area,
                    .footer-bottom,
                    .footer-bottom-inner,
                    .footer-widgets,
                    .footer-menu,
                    .hsf-post-reactions,
                    .copyright-bar,
                    [id*="copyright"],
                    [class*="copyright"],
                    .site-info,
                    .powered-by,
                    .credits,
                    .wp-block-template-part,
                    .main-navigation,
                    .menu-toggle,
                    .mobile-menu,
                    .navbar,
                    .hsf-post-pin,
                    .hsf-post-pin-button,
                    .hsf-post-pin-label,
                    .hsf-post-pin-icon,
                    .hsf-post-pin-status,
                    .elementor-location-header,
                    .elementor-location-footer,
                    .elementor-section-wrap > footer,
                    .wp-block-navigation {
                        display: none !important;
                        visibility: hidden !important;
                        height: 0 !important;
                        min-height: 0 !important;
                        overflow: hidden !important;
                    }

                    body {
                        padding-top: 0 !important;
                        padding-bottom: 96px !important;
                        margin-top: 0 !important;
                        font-family: 'Roboto Condensed', Arial, sans-serif !important;
                        background: #070B12 !important;
                        color: #E2E8F0 !important;
                    }

                    body.admin-bar {
                        margin-top: 0 !important;
                        padding-top: 0 !important;
                    }

                    article,
                    .hsf-content-card {
                        max-width: 980px !important;
                        width: calc(100vw - 28px) !important;
                        margin: 18px auto 20px !important;
                        padding: 18px 18px 22px !important;
                        border-radius: 8px !important;
                        background: #0F172A !important;
                        color: #E2E8F0 !important;
                        border: 1px solid #1E293B !important;
                        box-shadow: 0 10px 28px rgba(0, 0, 0, 0.34) !important;
                        overflow: hidden !important;
                    }

                    .entry-content,
                    .page-content,
                    .post-content,
                    article,
                    main {
                        margin-top: 0 !important;
                    }

                    .entry-title,
                    .entry-title a,
                    .post-title,
                    .post-title a,
                    .wp-block-post-title,
                    .wp-block-post-title a,
                    .elementor-post__title,
                    .elementor-post__title a,
                    article h1,
                    article h2,
                    article h3,
                    article h1 a,
                    article h2 a,
                    article h3 a {
                        display: block !important;
                        visibility: visible !important;
                        height: auto !important;
                        min-height: initial !important;
                        overflow: visible !important;
                        color: #F8FAFC !important;
                        font-family: 'Roboto', Arial, sans-serif !important;
                        font-weight: 900 !important;
                        line-height: 1.12 !important;
                    }

                    .hsf-content-card > h1 {
                        font-size: 2rem !important;
                        margin: 0 0 10px !important;
                    }

                    .hsf-content-card > .hsf-posted {
                        display: block !important;
                        visibility: visible !important;
                        margin: 0 0 14px !important;
                        color: #94A3B8 !important;
                        font-size: 0.92rem !important;
                        font-weight: 700 !important;
                    }

                    .hsf-content-card .hsf-entry-content,
                    .hsf-content-card .entry-content,
                    .hsf-content-card .post-content {
                        font-size: 1.04em !important;
                        line-height: 1.72 !important;
                    }
                `;

                function hideHsfChrome() {
                    function removeSupportNotice() {
                        var supportPattern = /\(?Support ID:\s*\d+\-\d+\)?\s*\-?\s*Your IP address\s*\([^)]+\)\s*has been logged\.?/i;
                        var partialSupportPattern = /(Support ID:\s*\d+\-\d+|Your IP address\s*\([^)]+\)\s*has been logged)/i;
                        var titleSelector = 'h1, h2, h3, .entry-title, .post-title, .wp-block-post-title, .elementor-post__title';
                        var candidates = Array.prototype.slice.call(document.querySelectorAll('p, div, span, center, small, h4, h5, h6, li'));

                        candidates.forEach(function(node) {
                            var text = (node.innerText || node.textContent || '').replace(/\s+/g, ' ').trim();

                            if (!supportPattern.test(text)) {
                                return;
                            }

                            if (node.matches && node.matches(titleSelector)) {
                                return;
                            }

                            if (node.querySelector && node.querySelector(titleSelector)) {
                                return;
                            }

                            var nestedBlocks = node.querySelectorAll('p, div, span, center, small, h4, h5, h6, li').length;

                            if (text.length < 320 || nestedBlocks <= 2) {
                                node.remove();
                            }
                        });

                        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT);
                        var textNodes = [];

                        while (walker.nextNode()) {
                            var current = walker.currentNode;

                            if (partialSupportPattern.test(current.nodeValue || '')) {
                                textNodes.push(current);
                            }
                        }

                        textNodes.forEach(function(textNode) {
                            var parent = textNode.parentElement;

                            if (parent && parent.closest && parent.closest(titleSelector)) {
                                textNode.nodeValue = (textNode.nodeValue || '').replace(supportPattern, '').trim();
                                return;
                            }

                            if (parent) {
                                var parentText = (parent.innerText || parent.textContent || '').replace(/\s+/g, ' ').trim();

                                if (supportPattern.test(parentText) && parentText.length < 320 && !(parent.querySelector && parent.querySelector(titleSelector))) {
                                    parent.remove();
                                    return;
                                }
                            }

                            textNode.nodeValue = (textNode.nodeValue || '').replace(supportPattern, '').trim();
                        });
                    }

                    var selectors = [
                        '#wpadminbar',
                        '#wp-admin-bar-root-default',
                        '#wp-admin-bar-top-secondary',
                        '.ab-top-menu',
                        '.ab-sub-wrapper',
                        '.screen-reader-shortcut',
                        '.post-edit-link',
                        '.edit-link',
                        '.entry-edit-link',
                        '.edit-post-link',
                        '.edit',
                        '.admin-only',
                        '.logged-in-as',
                        '.wp-block-post-edit-link',
                        'a[href*="/wp-admin/"]',
                        'a[href*="action=edit"]',
                        'a[href*="post.php?post="]',
                        'a[href*="edit.php"]',
                        'a[href*="customize.php"]',
                        'footer',
                        '#masthead',
                        '#site-header',
                        '#site-navigation',
                        '#primary-menu',
                        '#secondary-menu',
                        '#menu-main-menu',
                        '#menu-main-navigation',
                        '#mobile-menu',
                        '#ios-link',
                        '#android-link',
                        '.hsf-post-reactions',
                        '.hsf-loading-screen',
                        '.hsf-topbar',
                        '.hsf-nav',
                        '.hsf-brand',
                        '.hsf-live-badge',
                        '.hsf-sponsor',
                        '.hsf-live-dock',
                        '#colophon',
                        '#comments',
                        '#respond',
                        '.site-header',
                        '.site-footer',
                        '.main-navigation',
                        '.menu-toggle',
                        '.mobile-menu',
                        '.navbar',
                        '.elementor-location-header',
                        '.elementor-location-footer',
                        '.wp-block-navigation',
                        '.site-info',
                        '.credits',
                        '.powered-by',
                        '[id*="footer"]',
                        '[id*="Footer"]',
                        '[class*="footer"]',
                        '[class*="Footer"]',
                        '[class*="admin"]',
                        '[class*="Admin"]'
                    ].join(',');

                    document.documentElement.style.setProperty('margin-top', '0', 'important');
                    document.body.classList.remove('admin-bar');

                    Array.prototype.slice.call(document.querySelectorAll('.hsf-post-reactions')).forEach(function(node) {
                        node.remove();
                    });

                    Array.prototype.slice.call(document.querySelectorAll(selectors)).forEach(function(node) {

                        if (node.closest && node.closest('article, .entry-content, .page-content, .post-content, .elementor-post, .wp-block-post')) {
                            if (node.matches && node.matches('a[href], h1, h2, h3, .entry-title, .post-title, .wp-block-post-title, .elementor-post__title')) {
                                return;
                            }
                        }

                        node.style.setProperty('display', 'none', 'important');
                        node.style.setProperty('visibility', 'hidden', 'important');
                        node.style.setProperty('height', '0', 'important');
                        node.style.setProperty('min-height', '0', 'important');
                        node.style.setProperty('overflow', 'hidden', 'important');
                    });

                    Array.prototype.slice.call(document.querySelectorAll('.entry-title, .entry-title a, .post-title, .post-title a, .wp-block-post-title, .wp-block-post-title a, .elementor-post__title, .elementor-post__title a, article h1, article h2, article h3, article h1 a, article h2 a, article h3 a')).forEach(function(node) {
                        node.style.setProperty('display', 'block', 'important');
                        node.style.setProperty('visibility', 'visible', 'important');
                        node.style.setProperty('height', 'auto', 'important');
                        node.style.setProperty('overflow', 'visible', 'important');
                        node.style.setProperty('color', '#F8FAFC', 'important');
                        node.style.setProperty('font-family', "'Roboto', Arial, sans-serif", 'important');
                    });

                    removeSupportNotice();
                }

                hideHsfChrome();

                if (!window.hsfChromeObserver) {
                    window.hsfChromeObserver = new MutationObserver(function() {
                        hideHsfChrome();
                    });

                    window.hsfChromeObserver.observe(document.documentElement, {
                        childList: true,
                        subtree: true
                    });
                }
            })();
        """.trimIndent()

        // The script hides matched nodes with inline important styles but keeps links and titles
        // inside article content visible. It removes short blocks that match the support-ID notice
        // and strips that text from titles. It also installs a single MutationObserver per window,
        // keyed by window.hsfChromeObserver, that re-runs the pass whenever nodes are added or
        // removed. Only childList is observed, so the inline style changes the pass makes do not
        // trigger it again.
        view.evaluateJavascript(script, null)
    }

    // Archive pages start from a larger base zoom; the user's font delta is added on top
    private fun articleTextZoom(
        url: String? = null
    ): Int {

        // Archive pages start at 100 and every other page, or a call with no URL, starts at 82.
        val base =
            if (!url.isNullOrBlank() && isArchiveUrl(url)) {
                100
            } else {
                82
            }

        // Each font step adds 8 percent. For example, a delta of 3 on an article gives 82 + 24 =
        // 106.
        val adjusted =
            base + (FontSizeManager.getAppliedDelta(this) * 8)

        // Clamped so extreme deltas stay usable: delta -2 gives 82 - 16 = 66, raised to 70; delta
        // 10 on an archive gives 100 + 80 = 180, lowered to 164.
        return adjusted.coerceIn(70, 164)
    }

    /**
     * The match is a case-insensitive substring test anywhere in the URL, so the path fragment
     * also matches when it appears in a query string.
     */
    private fun isArchiveUrl(
        url: String
    ): Boolean {

        val lowerUrl =
            url.lowercase(Locale.ROOT)

        return lowerUrl.contains("/lhcpd-archive") ||
                lowerUrl.contains("/lhcfd-archive") ||
                lowerUrl.contains("/mcso-archive")
    }

    /**
     * Listeners are attached only when the bar is visible, so hidden buttons never submit.
     */
    private fun configureReactions() {

        if (!showReactions) {
            return
        }

        // Pairs each button id with the key sent to the server; the keys must match those in
        // reactionCountViews and updateReactionButtons.
        val reactions = listOf(
            R.id.reactionHeart to "heart",
            R.id.reactionUp to "thumbs_up",
            R.id.reactionPrayers to "prayers",
            R.id.reactionSmile to "smile",
            R.id.reactionSad to "sad",
            R.id.reactionDown to "thumbs_down"
        )

        reactions.forEach { item ->

            val button = findViewById<Button>(item.first)

            button.setOnClickListener {
                submitReaction(item.second)
            }
        }
    }

    /**
     * Both indicators come up before the thread starts, because no page load has begun yet to
     * trigger onPageStarted.
     */
    private fun loadArticleWithSession(
        token: String
    ) {

        progress.visibility =
            View.VISIBLE

        loadingOverlay.visibility =
            View.VISIBLE

        thread {

            // Any exception from the API call becomes a failed result with a fixed message, so the
            // UI block below always gets a result to act on.
            val result =
                try {

                    HsfApiClient.createArticleSession(
                        token,
                        articleUrl,
                        DeviceIdentity.getId(this)
                    )

                } catch (_: Exception) {

                    HsfArticleSessionResult(
                        false,
                        null,
                        "Could not create article session."
                    )
                }

            runOnUiThread {

                val loginUrl =
                    result.url

                // A success flag with a blank URL counts as failure; the session URL is loaded in
                // place of articleUrl.
                if (result.success && !loginUrl.isNullOrBlank()) {

                    displayUrl = loginUrl

                    webView.loadUrl(displayUrl)

                } else {

                    // On failure no page load happens, so the indicators must be hidden here;
                    // onPageFinished would not do it.
                    progress.visibility =
                        View.GONE

                    loadingOverlay.visibility =
                        View.GONE

                    handleArticleSessionFailure(result.message)
                }
            }

        }
    }

    /**
     * Splits failures into two cases: a session taken over by another device, and every other
     * error.
     */
    private fun handleArticleSessionFailure(
        message: String?
    ) {

        // The message text decides the case, so a null or differently worded message falls through
        // to the generic error below.
        val sessionEnded =
            AccountSessionNotice.isSessionEnded(message)

        if (sessionEnded) {

            showArticleError(
                title = "App Session Ended",
                body = "Only one account login is available at a time. This account is now active on another device. Please sign in again here if you want this device to become the active session.",
                hint = "Sign in again on this device if you want it to become the active Desert Wire app session."
            )

            ErrorUi.showLong(
                this,
                "Only one account login is available at a time. This account is now active on another device. Please sign in again here if you want this device to become the active session."
            )

            // Logout and finish wait 2500 ms so the error page and long toast are seen first; the
            // delay is posted on webView only to reach the main thread.
            webView.postDelayed(
                {
                    AppSessionManager.logout(this)
                    finish()
                },
                2500
            )

            return
        }

        // The server message, when present, becomes the page body; the fixed wording is used only
        // when it is null.
        showArticleError(
            title = "Article Login Unavailable",
            body = message ?: "The app could not create a secure article session.",
            hint = "Please try again. If it continues, sign out and sign back in."
        )

        ErrorUi.showLong(
            this,
            message ?: "Article login is not available right now."
        )
    }

    /**
     * Replaces the WebView content with a local error card instead of navigating, so the back
     * stack of real pages is left as it was.
     */
    private fun showArticleError(
        title: String,
        body: String,
        hint: String
    ) {

        // Every inserted value goes through escapeHtml, so server text containing markup shows as
        // plain text.
        val html = """
            <!doctype html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1" />
                <style>
                    body {
                        margin: 0;
                        padding: 28px;
                        background: #070B12;
                        color: #F8FAFC;
                        font-family: sans-serif;
                    }
                    .card {
                        background: #111827;
                        border: 1px solid #1F2937;
                        border-radius: 18px;
                        padding: 20px;
                    }
                    h1 {
                        font-size: 22px;
                        margin: 0 0 10px;
                    }
                    p {
                        color: #CBD5E1;
                        font-size: 15px;
                        line-height: 1.5;
                    }
                    .hint {
                        color: #94A3B8;
                        font-size: 13px;
                        margin-top: 18px;
                    }
                </style>
            </head>
            <body>
                <div class="card">
                    <h1>${escapeHtml(title)}</h1>
                    <p>${escapeHtml(body)}</p>
                    <p class="hint">${escapeHtml(hint)}</p>
                </div>
            </body>
            </html>
        """.trimIndent()

        // A base URL is supplied so the HTML gets a normal http origin rather than an opaque data
        // URL.
        webView.loadDataWithBaseURL(
            "https://www.desertwire.example/",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Escapes the five characters that can break out of HTML text or attributes.
     */
    private fun escapeHtml(
        value: String
    ): String {

        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Updates the selection locally first, then saves it on a background thread and redraws from
     * the server's reply.
     */
    private fun submitReaction(
        reaction: String
    ) {

        val token = getAppToken()

        // Without a token nothing changes locally and the user is prompted to log in.
        if (token.isNullOrBlank()) {

            ErrorUi.showLoginRequired(this)

            return
        }

        // Selecting before the request makes the tap show at once; on failure this choice stays
        // selected and only a message is shown.
        selectedReaction =
            reaction

        updateReactionButtons()

        thread {

            val result =
                try {

                    HsfApiClient.saveArticleReaction(
                        token,
                        articleUrl,
                        reaction,
                        DeviceIdentity.getId(this)
                    )

                } catch (_: Exception) {

                    // A thrown exception becomes a failed result carrying an empty counts map; the
                    // UI block below shows its message only and does not redraw.
                    HsfArticleReactionResult(
                        false,
                        "Reaction saved on this device, but could not reach the server.",
                        reaction,
                        emptyMap()
                    )
                }

            runOnUiThread {

                if (result.success) {

                    // The server's echoed reaction wins when present, so the highlight follows
                    // what was stored rather than what was tapped.
                    selectedReaction =
                        result.reaction ?: reaction

                    updateReactionButtons()
                    updateReactionCounts(result.counts)

                    ErrorUi.showShort(
                        this,
                        "Reaction saved."
                    )

                } else {

                    ErrorUi.showLong(
                        this,
                        result.message ?: "Could not save reaction."
                    )
                }
            }

        }
    }

    /**
     * Fetches the current counts and this device's own reaction on open; a missing token or a
     * hidden bar skips it entirely.
     */
    private fun loadReactionCounts() {

        if (!showReactions) {
            return
        }

        val token = getAppToken()

        if (token.isNullOrBlank()) {
            return
        }

        thread {

            val result =
                try {

                    HsfApiClient.getArticleReactions(
                        token,
                        articleUrl,
                        DeviceIdentity.getId(this)
                    )

                } catch (_: Exception) {

                    HsfArticleReactionsResult(
                        false,
                        null,
                        null,
                        emptyMap()
                    )
                }

            runOnUiThread {

                if (result.success) {

                    // A null reaction from the server clears any selection, so all buttons return
                    // to the inactive tint.
                    selectedReaction =
                        result.reaction

                    updateReactionButtons()
                    updateReactionCounts(result.counts)
                }
            }

        }
    }

    /**
     * Walks the known count labels rather than the server map, so unknown server keys are ignored
     * and missing keys count as 0.
     */
    private fun updateReactionCounts(
        counts: Map<String, Int>
    ) {

        reactionCountViews.forEach { entry ->

            val count =
                counts[entry.key] ?: 0

            // Zero and negative counts both show empty and hidden. For example, counts of
            // {"heart": 3} show "3" under the heart only.
            entry.value.text =
                if (count > 0) {
                    count.toString()
                } else {
                    ""
                }

            entry.value.visibility =
                if (count > 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }

    private fun updateReactionButtons() {

        val activeColor =
            ColorStateList.valueOf(
                Color.parseColor("#2563EB")
            )

        val inactiveColor =
            ColorStateList.valueOf(
                Color.parseColor("#334155")
            )

        // Must list keys in the same order as reactionButtons in onCreate, since buttons are
        // matched to keys by index.
        val reactions = listOf(
            "heart",
            "thumbs_up",
            "prayers",
            "smile",
            "sad",
            "thumbs_down"
        )

        // Exactly one button is tinted active when selectedReaction equals a key; otherwise none
        // are.
        reactionButtons.forEachIndexed { index, button ->

            button.backgroundTintList =
                if (reactions[index] == selectedReaction) {
                    activeColor
                } else {
                    inactiveColor
                }
        }

        reactionSelectedViews.forEach { entry ->

            entry.value.visibility =
                if (entry.key == selectedReaction) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }

    /**
     * The token lives in private shared preferences under "hsf_auth"/"token"; null means the user
     * is not signed in, and callers also treat blank as signed out.
     */
    private fun getAppToken(): String? {

        return getSharedPreferences(
            "hsf_auth",
            MODE_PRIVATE
        ).getString(
            "token",
            null
        )
    }

    /**
     * Decides which URLs stay in the WebView and which pages get the injected script.
     */
    private fun isHavasuUrl(
        url: String
    ): Boolean {

        return try {

            val uri =
                Uri.parse(url)

            val host =
                uri.host

            // The host must equal the site's domain exactly or end with it after a dot, so a host
            // that merely ends in the same letters without the dot is rejected. A URL without a
            // host returns false.
            host != null &&
                    (host == "desertwire.example" ||
                            host.endsWith(".desertwire.example"))

        } catch (_: Exception) {
            false
        }
    }
}
