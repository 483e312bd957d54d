package com.tortavex

import android.app.Application
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.SiteStandIn

/** Starts the site stand-in and waits for the app's worker threads as the device's looper runs. */
object TestSupport {
    const val MEMBER = "member@example.com"

    val app: Application
        get() = RuntimeEnvironment.getApplication()

    fun startSite() {
        SiteStandIn.install()
        // install comes before reset, so every test starts from empty site state.
        SiteStandIn.reset()
    }

    /** Signs a member in through the site stand-in and stores the session as LoginActivity does. */
    fun signedInMember(email: String = MEMBER): String {
        SiteStandIn.makeActiveMember(email)
        // Logging in with this install's device id ties the session to it; a login with another id
        // ends that session.
        val result = HsfApiClient.login(email, DeviceIdentity.getId(app))
        // commit, not apply, so the session is on disk before any activity reads it.
        app.getSharedPreferences("hsf_auth", Context.MODE_PRIVATE).edit()
            .putString("token", result.token)
            .putString("email", email)
            .putLong("last_check", System.currentTimeMillis())
            .commit()
        return result.token!!
    }

    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs posted work before each check, and checks before the timeout test, so success
            // at the last moment still counts.
            ShadowLooper.idleMainLooper()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for the app" }
            // The pause gives worker threads time to post their results.
            Thread.sleep(20)
        }
    }
}

/** Every view under this one, depth first. */
fun android.view.View.allViews(): List<android.view.View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { group.getChildAt(it).allViews() }
    } ?: emptyList())

/**
 * Only views that are shown count, so text on hidden tabs or gone views is ignored.
 */
fun android.view.View.texts(): List<String> =
    allViews().filterIsInstance<android.widget.TextView>().filter { it.isShown }.map { it.text.toString() }

fun android.view.View.viewWithText(text: String): android.widget.TextView =
    allViews().filterIsInstance<android.widget.TextView>().first { it.isShown && it.text.toString() == text }
