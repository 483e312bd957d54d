/*
 * Drives LoginActivity through its email field and continue button against the site started in
 * setUp. Each test then checks where the activity goes next and what it stored in the hsf_auth
 * preferences. Cases cover a member, a waiting article, a refused visitor, blank input, a failed
 * connection, and sign-out stopping automatic sign-in.
 */
package com.tortavex

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.SiteStandIn

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val auth get() = TestSupport.app.getSharedPreferences("hsf_auth", Context.MODE_PRIVATE)

    @Before
    fun setUp() = TestSupport.startSite()

    /**
     * Returns at once after the tap, so callers wait for the outcome they expect.
     */
    private fun signInByHand(email: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.emailInput).setText(email)
        activity.findViewById<Button>(R.id.continueButton).performClick()
        return activity
    }

    @Test
    fun memberSignsInAndLandsOnDashboardWithSessionStored() {
        SiteStandIn.makeActiveMember(TestSupport.MEMBER, "Pat Member")
        val activity = signInByHand(TestSupport.MEMBER)
        // Success finishes the activity and starts MainActivity.
        TestSupport.waitFor { activity.isFinishing }

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(auth.getString("token", null).isNullOrBlank())
        assertEquals("Pat Member", auth.getString("name", null))
        // The level ids from the server are kept as a string, here 2.
        assertEquals("2", auth.getString("membership_level_ids", null))
        assertEquals(TestSupport.MEMBER, LastLoginStore.getEmail(TestSupport.app))
    }

    @Test
    fun signInGoesOnToTheArticleThatWaitedForIt() {
        SiteStandIn.makeActiveMember(TestSupport.MEMBER)
        // An article saved before sign-in makes the activity open it instead of MainActivity.
        PendingNotificationStore.saveUrl(TestSupport.app, "https://www.desertwire.example/arrest-theft-ring/")
        val activity = signInByHand(TestSupport.MEMBER)
        TestSupport.waitFor { activity.isFinishing }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleViewerActivity::class.java.name, next.component!!.className)
        assertEquals("https://www.desertwire.example/arrest-theft-ring/", next.getStringExtra(ArticleViewerActivity.EXTRA_ARTICLE_URL))
    }

    @Test
    fun nonMemberIsRefusedWithServerMessageAndStays() {
        val activity = signInByHand("visitor@example.com")
        TestSupport.waitFor { ShadowToast.getLatestToast() != null }

        assertEquals("An active membership is required to use this app.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A refusal shows the server's message, keeps the screen open and stores no token.
        assertNull(auth.getString("token", null))
    }

    @Test
    fun blankEmailIsCaughtBeforeAnyCall() {
        val activity = signInByHand("   ")
        // No wait is needed here: a blank email is rejected at once, before any network call.
        assertEquals("Enter your member email.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun failedConnectionShowsNetworkError() {
        SiteStandIn.apiDown = true
        val activity = signInByHand(TestSupport.MEMBER)
        TestSupport.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Connection failed. Check your internet and try again.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun signOutKeepsEmailAndStopsAutoSignInUntilSignInByHand() {
        SiteStandIn.makeActiveMember(TestSupport.MEMBER)
        TestSupport.signedInMember()
        // Logging out keeps the email for the form but suppresses automatic sign-in.
        AppSessionManager.logout(TestSupport.app)

        val afterSignOut = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(TestSupport.MEMBER, afterSignOut.findViewById<EditText>(R.id.emailInput).text.toString())
        // The sleep and the looper idle give any automatic sign-in time to run. The activity must
        // still be open afterwards.
        Thread.sleep(200)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertFalse(afterSignOut.isFinishing)

        afterSignOut.findViewById<Button>(R.id.continueButton).performClick()
        TestSupport.waitFor { afterSignOut.isFinishing }
        // Signing in by hand lifts the suppression.
        assertFalse(LastLoginStore.isAutoLoginSuppressed(TestSupport.app))
        // Clearing the stored session means the next start signs in again from the kept email and
        // finishes without a tap.
        auth.edit().clear().commit()

        val nextStart = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestSupport.waitFor { nextStart.isFinishing }
    }
}
