/*
 * Drives MainActivity's map tab under Robolectric for a signed-in member against SiteStandIn. Each
 * test builds the activity and polls with TestSupport.waitFor until the tab has either added its
 * WebView or shown error text. It then checks what the view loaded, what was stored, or what was
 * shown instead. The arrests test also advances three seconds of main-looper time before polling
 * SiteStandIn for the synced preferences.
 */
package com.tortavex

import android.webkit.WebView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.SiteStandIn
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    @Before
    fun setUp() {
        // startSite runs before signedInMember, so the member is made and logged in on a freshly
        // reset SiteStandIn.
        TestSupport.startSite()
        TestSupport.signedInMember()
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun content(activity: MainActivity): LinearLayout = activity.findViewById(R.id.contentContainer)

    /**
     * Takes the first WebView anywhere under the content container, or null while the tab has not
     * added one; the failure test relies on that null.
     */
    private fun mapView(activity: MainActivity): WebView? =
        content(activity).allViews().filterIsInstance<WebView>().firstOrNull()

    @Test
    fun mapTabLoadsTheSessionUrlForTheBuiltMapUrl() {
        val activity = start()
        // Polls until the WebView exists and has loaded something; lastLoadedUrl stays null before
        // the first load.
        TestSupport.waitFor { mapView(activity)?.let { shadowOf(it).lastLoadedUrl } != null }

        val loaded = shadowOf(mapView(activity)!!).lastLoadedUrl
        val mapUrl = IncidentMapSettings.buildMapUrl(activity)
        // The loaded URL is a session address carrying a key that ends in redirect= plus the map
        // URL form-encoded as UTF-8, so the map URL is rebuilt and encoded the same way for
        // endsWith to match.
        assertTrue(loaded, loaded.startsWith("https://www.desertwire.example/app-session/?key="))
        assertTrue(loaded.endsWith("&redirect=" + URLEncoder.encode(mapUrl, "UTF-8")))
        assertTrue(mapUrl.contains("mode=incidents&hours=72"))
    }

    @Test
    fun switchingToArrestsLoadsDatesKeepsAValidDateAndSyncsIt() {
        // This date is stored before the activity starts; once the date options load, the
        // assertions expect it replaced by the first option.
        IncidentMapSettings.setArrestDate(TestSupport.app, "2000-01-01")
        val activity = start()
        content(activity).viewWithText("Arrests").performClick()
        TestSupport.waitFor { activity.arrestMapDateOptionsLoaded && mapView(activity) != null }

        val dates = activity.arrestMapDateOptions.map { it.date }
        // sumOf adds every option's count, so this checks the total of 3 and not how it splits
        // across dates.
        assertEquals(3, activity.arrestMapDateOptions.sumOf { it.count })
        assertEquals(dates.first(), IncidentMapSettings.getArrestDate(activity))

        // Advances three seconds of main-looper time so a sync posted with a delay gets to run
        // before SiteStandIn is polled.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        TestSupport.waitFor { SiteStandIn.storedPreferences(TestSupport.MEMBER)?.optString("map_mode") == "arrests" }
        assertEquals(dates.first(), SiteStandIn.storedPreferences(TestSupport.MEMBER)!!.getString("map_arrest_date"))
    }

    @Test
    fun failedMapSessionShowsTheErrorInsteadOfTheMap() {
        // Set after setUp, so the activity starts with the failure already on and must show the
        // error text and no WebView.
        SiteStandIn.apiDown = true
        val activity = start()
        TestSupport.waitFor { content(activity).texts().contains("Map unavailable") }

        assertTrue(content(activity).texts().contains("Could not create map session."))
        assertEquals(null, mapView(activity))
    }
}
