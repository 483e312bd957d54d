/*
 * Recognises server messages meaning the account session has ended, using case-insensitive
 * substring matches, and supplies the single-login warning shown in their place.
 */
package com.tortavex

object AccountSessionNotice {

    fun isSessionEnded(message: String?): Boolean {
        // Null or blank messages never count as an ended session.
        if (message.isNullOrBlank()) return false
        return message.contains("invalid app session", ignoreCase = true) ||
            message.contains("expired app session", ignoreCase = true) ||
            message.contains("only one login per account", ignoreCase = true) ||
            message.contains("signed in on another device", ignoreCase = true)
    }

    const val oneLoginWarning = "Only one account login is available at a time. This account is now active on another device. Please sign in again here if you want this device to become the active session."
}
