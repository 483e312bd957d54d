/*
 * Carries a success flag, optional preferences JSON and an optional message.
 */
package com.tortavex

import org.json.JSONObject

data class HsfPreferencesResult(
    val success: Boolean,
    val preferences: JSONObject?,
    val message: String?
)
