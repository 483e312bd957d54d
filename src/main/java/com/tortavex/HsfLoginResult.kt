/*
 * Groups success and active flags, a nullable token, user id, name, email and message, and
 * membership level ids.
 */
package com.tortavex

import org.json.JSONObject

/**
 * Only preferences has a default (null), and generated equality compares that JSONObject by
 * identity.
 */
data class HsfLoginResult(
    val success: Boolean,
    val token: String?,
    val userId: Int?,
    val name: String?,
    val email: String?,
    val membershipLevelIds: List<Int>,
    val active: Boolean,
    val message: String?,
    val preferences: JSONObject? = null,
)
