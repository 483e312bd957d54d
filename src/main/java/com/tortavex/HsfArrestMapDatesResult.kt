/*
 * Bundles a success flag, a list of HsfArrestMapDate entries and a nullable message.
 */
package com.tortavex

data class HsfArrestMapDatesResult(val success: Boolean, val dates: List<HsfArrestMapDate>, val message: String?)
