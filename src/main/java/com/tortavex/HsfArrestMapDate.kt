/*
 * Immutable value holding a date string, a label string and an integer count.
 */
package com.tortavex

data class HsfArrestMapDate(val date: String, val label: String, val count: Int)
