/*
 * Exercises the headlines tab of MainActivity, opened straight into a section through the extra
 * that notifications use, with a member signed in by setUp. openSection waits for the loading text
 * to go. rowTitles reads the title beside each tagged panel, so assertions compare the visible
 * order. Cases cover pinning, the RSS fallback, search, panel toggling, seen marking and a session
 * ended elsewhere.
 */
package com.tortavex

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SiteStandIn

@RunWith(RobolectricTestRunner::class)
class HeadlinesTabTest {
    /**
     * Session token of the member signed in by setUp, used to check the server's pinned and seen
     * lists.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        TestSupport.startSite()
        token = TestSupport.signedInMember()
    }

    private fun openSection(section: String): MainActivity {
        val intent = Intent(TestSupport.app, MainActivity::class.java)
            .putExtra(NotificationNavigation.EXTRA_OPEN_HEADLINES_SECTION, section)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Loading ends when the placeholder text leaves the content container. Assertions made
        // before that would see no rows.
        TestSupport.waitFor { !content(activity).texts().contains("Loading headlines…") }
        return activity
    }

    private fun content(activity: MainActivity): LinearLayout = activity.findViewById(R.id.contentContainer)

    /**
     * A row is found by its panel tag, headline_panel_ followed by a number. The title is the
     * first child of the panel's parent.
     */
    private fun rowTitles(activity: MainActivity): List<String> =
        content(activity).allViews().filter { it.tag?.toString()?.startsWith("headline_panel_") == true }
            .map { ((it.parent as LinearLayout).getChildAt(0) as android.widget.TextView).text.toString() }

    @Test
    fun notificationSectionOpensItsHeadlinesWithPinnedFirst() {
        // The article is pinned on the server before opening, so the list must put it first with a
        // PINNED prefix.
        HsfApiClient.setPinnedArticle(token, "https://www.desertwire.example/arrest-theft-ring", true)
        val activity = openSection(NotificationNavigation.SECTION_ARRESTS)

        assertEquals(
            listOf(
                "PINNED · Three arrested in theft ring investigation",
                "Man arrested after Main St burglary",
                "Woman arrested on DUI charges after traffic stop"
            ),
            rowTitles(activity)
        )
        // Opening from the section extra also records headlines as the last tab.
        assertEquals("headlines", LaunchState.getLastTab(activity))
    }

    @Test
    fun failingMemberApiFallsBackToRssHeadlines() {
        // With the member API down, the section is built from the RSS feed instead.
        SiteStandIn.apiDown = true
        val activity = openSection(NotificationNavigation.SECTION_PRESS_RELEASES)
        // The RSS items carry no excerpt; the slug-built title replaces the missing-location note.
        assertEquals(
            listOf("Road closure planned for bridge maintenance", "PRESS RELEASE: Water Main Repair 95"),
            rowTitles(activity)
        )
    }

    @Test
    fun searchNarrowsTheSectionToMatches() {
        val activity = openSection(NotificationNavigation.SECTION_INCIDENTS)
        // There are five incident rows before searching and three after, each of whose titles
        // contains "fire".
        assertEquals(5, rowTitles(activity).size)

        content(activity).allViews().filterIsInstance<EditText>().first().setText("fire")
        // Search reloads the list, so the test waits for the loading text to go again.
        content(activity).viewWithText("Search").performClick()
        TestSupport.waitFor { !content(activity).texts().contains("Loading headlines…") }

        assertEquals(
            listOf(
                "Structure fire on Oak Ave contained",
                "Multi-unit response to brush fire off Harbor Rd",
                "Traffic stop leads to seized fireworks"
            ),
            rowTitles(activity)
        )
    }

    @Test
    fun rowTapOpensItsPanelAndClosesTheOtherThenOpeningMarksSeen() {
        val activity = openSection(NotificationNavigation.SECTION_INCIDENTS)
        val panels = content(activity).allViews().filter { it.tag?.toString()?.startsWith("headline_panel_") == true }
        val first = panels[0].parent as View
        val second = panels[1].parent as View

        // Panels act as an accordion: opening one hides the other, and tapping an open row closes
        // it.
        first.performClick()
        assertEquals(View.VISIBLE, panels[0].visibility)
        second.performClick()
        assertEquals(View.GONE, panels[0].visibility)
        assertEquals(View.VISIBLE, panels[1].visibility)
        second.performClick()
        assertEquals(View.GONE, panels[1].visibility)

        first.performClick()
        panels[0].viewWithText("Open article").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleViewerActivity::class.java.name, opened.component!!.className)
        val link = opened.getStringExtra(ArticleViewerActivity.EXTRA_ARTICLE_URL)!!
        assertEquals("https://www.desertwire.example/structure-fire-oak-ave/", link)

        // Marking seen is asynchronous. The server stores the link without its trailing slash,
        // while SeenHeadlineStore accepts the link exactly as opened.
        TestSupport.waitFor { HsfApiClient.getSeenArticles(token).urls.isNotEmpty() }
        assertEquals(listOf(link.trimEnd('/')), HsfApiClient.getSeenArticles(token).urls)
        assertTrue(SeenHeadlineStore.isSeen(activity, link))
    }

    @Test
    fun pinToggleFromPanelReachesTheServer() {
        val activity = openSection(NotificationNavigation.SECTION_INCIDENTS)
        val firstRow = content(activity).allViews().first { it.tag == "headline_panel_0" }.parent as View
        firstRow.performClick()
        firstRow.viewWithText("Pin").performClick()

        // The pin reloads the list, so the test waits for the PINNED row. The server's URL again
        // lacks the trailing slash.
        TestSupport.waitFor { rowTitles(activity).firstOrNull()?.startsWith("PINNED") == true }
        assertEquals(listOf("https://www.desertwire.example/structure-fire-oak-ave"), HsfApiClient.getPinnedArticles(token).urls)
    }

    @Test
    fun sessionEndedElsewhereSignsThisDeviceOut() {
        // Signing in on another device ends this device's session. Opening the tab then sends this
        // device to LoginActivity and removes the stored token.
        HsfApiClient.login(TestSupport.MEMBER, "another-device")
        val intent = Intent(TestSupport.app, MainActivity::class.java)
            .putExtra(NotificationNavigation.EXTRA_OPEN_HEADLINES_SECTION, NotificationNavigation.SECTION_INCIDENTS)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        TestSupport.waitFor { activity.isFinishing }
        val next = shadowOf(TestSupport.app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertFalse(TestSupport.app.getSharedPreferences("hsf_auth", 0).contains("token"))
    }
}
