/*
 * Immutable result holding a success flag, account fields, membership level ids, message and
 * optional preferences JSON.
 */
package com.tortavex

import org.json.JSONObject

data class HsfMeResult(
    val success: Boolean,
    val active: Boolean,
    val userId: Int?,
    val name: String?,
    val email: String?,
    val membershipLevelIds: List<Int>,
    val message: String?,
    val preferences: JSONObject? = null
)
