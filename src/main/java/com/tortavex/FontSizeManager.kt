package com.tortavex

import android.content.Context

/**
 * Keeps the user's font offset from -4 to 4 and always adds a base of +4 on top of it.
 */
object FontSizeManager {

    private const val PREFS_NAME = "hsf_display"
    private const val KEY_FONT_DELTA = "font_delta_v2"
    private const val MIN_DELTA = -4
    private const val MAX_DELTA = 4
    private const val DEFAULT_DELTA = 0
    private const val DEFAULT_BASE_DELTA = 4

    /**
     * The stored value is clamped on read, so an out-of-range value still lands in -4..4.
     */
    fun getDelta(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_FONT_DELTA, DEFAULT_DELTA)
            .coerceIn(MIN_DELTA, MAX_DELTA)
    }

    fun getAppliedDelta(context: Context): Int {
        return getDelta(context) + DEFAULT_BASE_DELTA
    }

    /**
     * With the default delta a 14sp base becomes 18sp; the result is never below 10sp.
     */
    fun scaled(context: Context, baseSp: Float): Float {
        return (baseSp + getAppliedDelta(context)).coerceAtLeast(10f)
    }

    /**
     * Increase and decrease stop at the limits because saveDelta clamps the value.
     */
    fun increase(context: Context) {
        saveDelta(context, getDelta(context) + 1)
    }

    fun decrease(context: Context) {
        saveDelta(context, getDelta(context) - 1)
    }

    fun reset(context: Context) {
        saveDelta(context, DEFAULT_DELTA)
    }

    /**
     * The label shows only the user's offset, not the fixed base added in getAppliedDelta.
     */
    fun label(context: Context): String {
        val delta = getDelta(context)

        return when {
            delta > 0 -> "Font +$delta"
            delta < 0 -> "Font $delta"
            else -> "Default"
        }
    }

    private fun saveDelta(context: Context, delta: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_FONT_DELTA, delta.coerceIn(MIN_DELTA, MAX_DELTA))
            .apply()
    }
}
