/*
 * Checks that the launcher intent opens SplashActivity, which shows its version and, after a timed
 * delay, starts LoginActivity and finishes itself. Idling 1700 ms and then 100 ms more brackets
 * that delay: nothing has started at 1700 ms, and LoginActivity has started by 1800 ms.
 */
package com.tortavex

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun launcherStartsSplashWhichShowsVersionAndOpensLoginAfterDelay() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals("Version 3.0", activity.findViewById<TextView>(R.id.splashVersion).text.toString())

        ShadowLooper.idleMainLooper(1700, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowLooper.idleMainLooper(Duration.ofMillis(100).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The splash must also have finished itself, so back does not return to it.
        assertEquals(true, activity.isFinishing)
    }
}
