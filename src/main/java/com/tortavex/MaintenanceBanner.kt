/*
 * Carries the fields parsed from the remote maintenance JSON.
 */
package com.tortavex

data class MaintenanceBanner(
    val active: Boolean,
    val title: String,
    val message: String
)
