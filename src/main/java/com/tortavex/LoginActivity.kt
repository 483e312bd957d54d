/*
 * Lets a member sign in by email and then hands off to the dashboard or to a pending article. When
 * a session token is already stored, onCreate skips the form. Otherwise it prefills the last email
 * and may sign in with it at once. signIn calls the server on a worker thread and goes back to the
 * UI thread with the result. completeSignIn writes the session into the auth preferences, applies
 * and syncs preferences and push state, and then picks the next screen.
 */
package com.tortavex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class LoginActivity : AppCompatActivity() {

    private lateinit var emailInput: EditText
    private lateinit var continueButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenSecurity.protect(this)

        // A stored session goes straight on; the dashboard checks it against the server.
        val token = getSharedPreferences("hsf_auth", Context.MODE_PRIVATE).getString("token", null)
        if (!token.isNullOrBlank()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)
        emailInput = findViewById(R.id.emailInput)
        continueButton = findViewById(R.id.continueButton)

        val lastEmail = LastLoginStore.getEmail(this)
        emailInput.setText(lastEmail.orEmpty())

        continueButton.setOnClickListener {
            signIn(emailInput.text.toString().trim(), byHand = true)
        }

        // A kept email signs in by itself unless a sign-out asked it not to.
        if (!lastEmail.isNullOrBlank() && !LastLoginStore.isAutoLoginSuppressed(this)) {
            signIn(lastEmail, byHand = false)
        }
    }

    private fun signIn(email: String, byHand: Boolean) {
        if (email.isBlank()) {
            ErrorUi.showShort(this, "Enter your member email.")
            return
        }

        // The button stays disabled until a result arrives, so repeated taps cannot start parallel
        // logins.
        continueButton.isEnabled = false
        thread {
            val result = try {
                HsfApiClient.login(
                    email,
                    DeviceIdentity.getId(this),
                    DeviceIdentity.getName(),
                    DeviceIdentity.getMetadata(this)
                )
            } catch (_: Exception) {
                // Any thrown error becomes null and is reported below as a network error.
                null
            }

            runOnUiThread {
                continueButton.isEnabled = true
                when {
                    result == null -> ErrorUi.showNetworkError(this)
                    // All three conditions are needed. For example, a success flag with active
                    // false falls through to the server's message or, without one, to the
                    // subscriber-required notice.
                    result.success && result.active && !result.token.isNullOrBlank() -> {
                        // Only a sign-in that the user starts with Continue lifts the block on
                        // automatic sign-in that a sign-out set.
                        if (byHand) LastLoginStore.allowAutoLogin(this)
                        completeSignIn(email, result)
                    }
                    !result.message.isNullOrBlank() -> ErrorUi.showLong(this, result.message)
                    else -> ErrorUi.showSubscriberRequired(this)
                }
            }
        }
    }

    private fun completeSignIn(email: String, result: HsfLoginResult) {
        getSharedPreferences("hsf_auth", Context.MODE_PRIVATE).edit()
            .putString("token", result.token)
            .putInt("user_id", result.userId ?: 0)
            .putString("name", result.name ?: "")
            .putString("email", result.email ?: email)
            .putString("membership_level_ids", result.membershipLevelIds.joinToString(","))
            .putLong("last_check", System.currentTimeMillis())
            .apply()
        LastLoginStore.saveEmail(this, result.email ?: email)

        UserPreferencesSync.apply(this, result.preferences)
        PushPreferencesManager.syncAll(this)
        FcmTokenManager.syncStoredTokenToWordPress(this)

        // A URL saved earlier from a tapped notification is taken once here and opens its article
        // instead of the dashboard.
        val pendingUrl = PendingNotificationStore.consumeUrl(this)
        startActivity(
            if (pendingUrl.isNullOrBlank()) {
                Intent(this, MainActivity::class.java)
            } else {
                ArticleViewerActivity.createIntent(this, pendingUrl)
            }
        )
        finish()
    }
}
