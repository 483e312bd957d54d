/*
 * Drives MainActivity's settings tab for a signed-in member and checks where each change lands.
 * Depending on the control, that is SiteStandIn's stored preferences, FirebaseMessaging topic
 * subscriptions, QuietHoursManager, the Preferences helper, or the stored sign-in. start waits
 * until the tab's settings refresh is no longer in flight. Each test therefore reads controls that
 * already reflect the server's preferences.
 */
package com.tortavex

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.SiteStandIn
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    /**
     * The session token from signedInMember, used to write preferences to the site before an
     * activity starts.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        TestSupport.startSite()
        token = TestSupport.signedInMember()
        // Makes the activity open on the settings tab.
        LaunchState.setLastTab(TestSupport.app, "settings")
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without this wait, server preferences could still arrive and change switches after a
        // test has read or clicked them.
        TestSupport.waitFor { !activity.settingsRefreshInFlight }
        return activity
    }

    private fun content(activity: MainActivity): LinearLayout = activity.findViewById(R.id.contentContainer)

    /**
     * Throws NoSuchElementException when no SwitchCompat carries the label.
     */
    private fun switch(activity: MainActivity, label: String): SwitchCompat =
        content(activity).allViews().filterIsInstance<SwitchCompat>().first { it.text == label }

    @Test
    fun changedSettingReachesTheSiteStoredPreferences() {
        val activity = start()
        switch(activity, "Show Arrests").performClick()
        // Advances three seconds of main-looper time before polling, so a sync posted with a delay
        // gets to run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

        TestSupport.waitFor { SiteStandIn.storedPreferences(TestSupport.MEMBER)?.has("show_arrest_reports") == true }
        // The click turned the switch off, so show_arrest_reports must be stored as false; then
        // the activity's dirty flag must clear.
        assertFalse(SiteStandIn.storedPreferences(TestSupport.MEMBER)!!.getBoolean("show_arrest_reports"))
        TestSupport.waitFor { !activity.preferencesDirty }
    }

    @Test
    fun serverPreferencesComeInWhenTheTabOpens() {
        // Saved on the site before the activity exists: font_delta 2 must show as Font +2, and
        // push_arrest_reports false must leave the Arrest reports switch off.
        HsfApiClient.savePreferences(token, org.json.JSONObject().put("font_delta", 2).put("push_arrest_reports", false))
        val activity = start()
        TestSupport.waitFor { content(activity).texts().contains("Font size: Font +2") }
        assertFalse(switch(activity, "Arrest reports").isChecked)
    }

    @Test
    fun quietHoursEditorRefusesBadFieldsAndSavesValidOnes() {
        val activity = start()
        content(activity).viewWithText("Edit quiet hours").performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = dialog.window!!.decorView.allViews().filterIsInstance<EditText>()
        // The fields are start hour, start minute, end hour and end minute, holding the stored
        // 22:00 to 7:00 window.
        assertEquals(listOf("22", "0", "7", "0"), fields.map { it.text.toString() })
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        // An empty hour and an hour of 24 are both refused: the dialog stays open, and a toast
        // gives the allowed ranges.
        fields[0].setText("")
        save.performClick()
        assertTrue(dialog.isShowing)
        fields[0].setText("24")
        save.performClick()
        assertTrue(dialog.isShowing)
        assertEquals("Enter hours from 0 to 23 and minutes from 0 to 59.", ShadowToast.getTextOfLatestToast())

        // 23:30 becomes start minute 23 * 60 + 30 = 1410, which the summary shows as 11:30 PM,
        // with the end still 7:00 AM.
        fields[0].setText("23")
        fields[1].setText("30")
        dialog.window!!.decorView.allViews().filterIsInstance<RadioButton>().first { it.text == "Mute priority alerts" }.performClick()
        save.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(23 * 60 + 30, QuietHoursManager.getStartMinute(activity))
        assertTrue(QuietHoursManager.isPriorityMuted(activity))
        assertTrue(content(activity).texts().contains("11:30 PM to 7:00 AM, priority alerts muted"))
    }

    @Test
    fun pushSwitchUnsubscribesAndSubscribesItsTopic() {
        val activity = start()
        val arrests = switch(activity, "Arrest reports")
        // Each click flips the switch and the arrest topic subscription with it: off, then back
        // on.
        arrests.performClick()
        assertFalse("arrest" in FirebaseMessaging.getInstance().subscribedTopics())
        arrests.performClick()
        assertTrue("arrest" in FirebaseMessaging.getInstance().subscribedTopics())
    }

    @Test
    fun notificationSettingsScreenSwitchesFollowTheirTopics() {
        val activity = start()
        content(activity).viewWithText("Notification settings").performClick()
        // The tab only fires an Intent, so SettingsActivity is built from it here and its first
        // fragment is taken as the preference screen.
        val intent = shadowOf(activity).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.fragments.first() as PreferenceFragmentCompat

        val toneouts = fragment.findPreference<SwitchPreference>("incidents_toneout")!!
        // The toneout switch starts off: the first click subscribes and sets Preferences, and the
        // second undoes both.
        toneouts.performClick()
        assertTrue("toneout" in FirebaseMessaging.getInstance().subscribedTopics())
        assertTrue(Preferences.isSubscribedToneout(settings))
        toneouts.performClick()
        assertFalse("toneout" in FirebaseMessaging.getInstance().subscribedTopics())
        assertFalse(Preferences.isSubscribedToneout(settings))
    }

    @Test
    fun signOutReturnsToLoginWithTheEmailKept() {
        val activity = start()
        content(activity).viewWithText("Sign out").performClick()

        // Sign out must start LoginActivity and drop the token from hsf_auth, but keep the email
        // in LastLoginStore.
        assertEquals(LoginActivity::class.java.name, shadowOf(TestSupport.app).nextStartedActivity.component!!.className)
        assertFalse(activity.getSharedPreferences("hsf_auth", 0).contains("token"))
        assertEquals(TestSupport.MEMBER, LastLoginStore.getEmail(activity))
    }
}
