/*
 * Checks when a message sent to a FirebaseMessaging topic becomes a posted notification. The
 * install must be subscribed to the topic, the app's own switch for it must be on, and quiet hours
 * must allow it. A repeat of the same message must not post again. Most tests push messages
 * through send and count what the shadow NotificationManager holds. The token test instead rotates
 * the token and checks that it is kept locally and reaches SiteStandIn for the member.
 */
package com.tortavex

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SiteStandIn

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    /**
     * Getters, so each access reads the current Robolectric application and a fresh shadow of its
     * NotificationManager.
     */
    private val context get() = TestSupport.app
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // Quiet hours are switched off first, so a stored setting cannot hold back the arrest
        // messages that most tests expect to see posted.
        QuietHoursManager.setEnabled(context, false)
        Preferences.setSubscribedArrest(context, true)
        FirebaseMessaging.getInstance().subscribeToTopic("arrest")
    }

    /**
     * Its Boolean result is what some tests assert; false is expected once the install has
     * unsubscribed from the topic.
     */
    private fun send(topic: String, title: String, url: String) =
        FirebaseMessaging.getInstance().sendToTopic(context, topic, mapOf("title" to title, "url" to url))

    @Test
    fun subscribedTopicPostsOneNotificationThatOpensItsSection() {
        assertTrue(send("arrest", "Arrest made on Main St", "https://www.desertwire.example/arrest-1/"))

        assertEquals(1, notifications.allNotifications.size)
        // savedIntent is the Intent the notification's PendingIntent was built from, so the tap
        // target and its section extra can be checked without sending it.
        val tapped = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tapped.component!!.className)
        assertEquals(
            NotificationNavigation.SECTION_ARRESTS,
            tapped.getStringExtra(NotificationNavigation.EXTRA_OPEN_HEADLINES_SECTION)
        )
    }

    @Test
    fun sameMessageWithinSixHoursIsNotPostedTwice() {
        send("arrest", "Arrest made", "https://www.desertwire.example/arrest-2/")
        // Clearing the first notification makes the next count cover only what the repeated send
        // posts, and it must post nothing.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        send("arrest", "Arrest made", "https://www.desertwire.example/arrest-2/")
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun topicsTheUserDidNotSwitchOnPostNothing() {
        // Subscribed to the topic, but its Preferences switch is never turned on, so a
        // subscription alone must not post.
        FirebaseMessaging.getInstance().subscribeToTopic("toneout")
        send("toneout", "Brush fire tone-out", "https://www.desertwire.example/toneout-1/")
        // After unsubscribing, send itself must report false.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("priority")
        assertFalse(send("priority", "Road closure", "https://www.desertwire.example/press-1/"))
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun quietHoursHoldBackNonPriorityMessages() {
        // Start equal to end makes the whole day quiet.
        QuietHoursManager.setEnabled(context, true)
        QuietHoursManager.setStartMinute(context, 0)
        QuietHoursManager.setEndMinute(context, 0)
        // Priority is switched on and subscribed, so only quiet hours decide. The arrest message
        // is held back, while the priority message still posts.
        Preferences.setSubscribedPriority(context, true)
        FirebaseMessaging.getInstance().subscribeToTopic("priority")

        send("arrest", "Arrest made at night", "https://www.desertwire.example/arrest-3/")
        assertEquals(0, notifications.allNotifications.size)
        send("priority", "Evacuation notice", "https://www.desertwire.example/press-2/")
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun newTokenIsStoredAndSyncedForTheSignedInMember() {
        // Only this test needs a member session, so it starts the site and signs in here rather
        // than in setUp.
        TestSupport.startSite()
        TestSupport.signedInMember()
        val token = FirebaseMessaging.getInstance().rotateToken(context)

        assertEquals(token, FcmTokenManager.getStoredToken(context))
        TestSupport.waitFor { token in SiteStandIn.deviceTokens(TestSupport.MEMBER) }
        // Also reads the raw preferences file, which pins the storage place as fcm_token in
        // hsf_push.
        assertEquals(token, context.getSharedPreferences("hsf_push", Context.MODE_PRIVATE).getString("fcm_token", null))
    }
}
