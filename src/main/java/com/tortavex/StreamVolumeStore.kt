/*
 * Stores a volume from 0 to 100 for each feed, defaulting to 80, and converts it to a 0.0 to 1.0
 * fraction.
 */
package com.tortavex

import android.content.Context

object StreamVolumeStore {

    private const val PREFS_NAME = "hsf_stream_volume"
    private const val DEFAULT_VOLUME = 80

    fun getVolume(context: Context, feedName: String): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The value is clamped on read as well, so an out-of-range stored value still comes back
        // within 0 to 100.
        return prefs.getInt("${feedName}_volume", DEFAULT_VOLUME).coerceIn(0, 100)
    }

    fun saveVolume(context: Context, feedName: String, volume: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt("${feedName}_volume", volume.coerceIn(0, 100))
            .apply()
    }

    /**
     * For example, 80 gives 0.8, and 150 is clamped to 100 and gives 1.0.
     */
    fun asPlayerVolume(volume: Int): Float {
        return volume.coerceIn(0, 100) / 100f
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
