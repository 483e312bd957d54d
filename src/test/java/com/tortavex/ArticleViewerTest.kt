/*
 * Checks ArticleViewerActivity against the site started in setUp. A signed-in member gets the page
 * through a session URL and can react to it. A visitor with no session is sent to sign in, with
 * the article kept for later.
 */
package com.tortavex

import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleViewerTest {
    private val article = "https://www.desertwire.example/structure-fire-oak-ave/"

    @Before
    fun setUp() = TestSupport.startSite()

    @Test
    fun memberArticleOpensThroughSessionUrlAndTakesAReaction() {
        TestSupport.signedInMember()
        val intent = ArticleViewerActivity.createIntent(TestSupport.app, article, "Sat, 12 Dec 2026 04:41:16 +0000", true)
        val activity = Robolectric.buildActivity(ArticleViewerActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.articleWebView)
        // The WebView loads asynchronously, so the test polls until the shadow records a URL.
        TestSupport.waitFor { shadowOf(webView).lastLoadedUrl != null }

        // A member's page comes through the session endpoint with a key, not from the article URL
        // directly.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://www.desertwire.example/app-session/?key="))
        assertTrue(activity.findViewById<TextView>(R.id.articlePostedDate).text.startsWith("POSTED: 12/"))

        activity.findViewById<Button>(R.id.reactionHeart).performClick()
        TestSupport.waitFor { activity.findViewById<TextView>(R.id.reactionHeartCount).text.toString() == "1" }
        // Reading the count back with the stored token shows the tap reached the server, not just
        // the label.
        assertEquals(mapOf("heart" to 1), HsfApiClient.getArticleReactions(activity.getSharedPreferences("hsf_auth", 0).getString("token", null)!!, article).counts)
    }

    @Test
    fun withoutSessionTheArticleWaitsForSignIn() {
        val activity = Robolectric.buildActivity(ArticleViewerActivity::class.java, ArticleViewerActivity.createIntent(TestSupport.app, article)).setup().get()

        // No waiting is needed here, because without a session the activity finishes during setup.
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(article, PendingNotificationStore.consumeUrl(activity))
    }
}
