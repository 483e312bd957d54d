/*
 * Tests the feed path in two layers. MainViewModel.refresh is polled until its items or failure
 * flag change, and then the progress and failure values are checked. ItemAdapter is created and
 * bound by hand to read the headline text each row would show.
 */
package com.tortavex

import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.SiteStandIn

@RunWith(RobolectricTestRunner::class)
class RssPiecesTest {
    @Before
    fun setUp() = TestSupport.startSite()

    @Test
    fun viewModelRefreshFillsItemsFromTheFeedAndClearsProgress() {
        val model = MainViewModel()
        model.refresh(TestSupport.app)
        // Polls until items are non-empty instead of asserting right after refresh returns.
        TestSupport.waitFor { model.items.value.orEmpty().isNotEmpty() }

        assertEquals(false, model.showProgressBar.value)
        assertEquals(false, model.showFailureMessage.value)
        val first = model.items.value!!.first()
        assertEquals("Structure fire on Oak Ave contained", first.title)
        assertEquals("https://www.desertwire.example/structure-fire-oak-ave/", first.url)
        assertEquals("Incident Reports", first.category)
        // The first item's date must fall within the last three hours: 3 * 60 * 60 * 1000 =
        // 10,800,000 ms before now.
        assertTrue(first.pubDate > System.currentTimeMillis() - 3 * 60 * 60 * 1000L)
    }

    @Test
    fun failingFeedSetsTheFailureFlag() {
        // With the feed failing, the expected end state is an empty list, the failure flag true
        // and the progress flag false.
        SiteStandIn.feedsDown = true
        val model = MainViewModel()
        model.refresh(TestSupport.app)
        TestSupport.waitFor { model.showFailureMessage.value == true }

        assertEquals(false, model.showProgressBar.value)
        assertTrue(model.items.value.orEmpty().isEmpty())
    }

    @Test
    fun adapterMarksPriorityItemsOnly() {
        val items = listOf(
            RssRequest.NewsItem("Road closure tonight", 0L, "https://www.desertwire.example/a/", "Press Releases"),
            RssRequest.NewsItem("Crash on Highway 95", 0L, "https://www.desertwire.example/b/", "Incident Reports")
        )
        val adapter = ItemAdapter(items, object : ItemAdapter.ItemClickListener {
            override fun onItemClick(url: String) = Unit
        })
        val parent = FrameLayout(TestSupport.app)
        // Each position gets a new holder from onCreateViewHolder with view type 0 and is bound to
        // it, then the headline TextView's text is read.
        val headlines = items.indices.map { position ->
            adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, position) }
                .itemView.findViewById<TextView>(R.id.headline).text.toString()
        }
        // Only the Press Releases item gets the warning prefix; the Incident Reports headline is
        // shown unchanged.
        assertEquals(listOf("⚠️ Road closure tonight", "Crash on Highway 95"), headlines)
    }
}
