/*
 * Defines time spans as millisecond counts, each built by multiplying the next smaller unit.
 */
package com.tortavex

open class Time {

    @MustBeDocumented
    @Retention(AnnotationRetention.SOURCE)
    annotation class TimeUnits

    companion object {
        const val MILLISECOND = 1L
        const val SECOND = 1000 * MILLISECOND
        const val MINUTE = 60 * SECOND
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * HOUR
        const val WEEK = 7 * DAY
        /**
         * Months and years use fixed 30-day and 365-day lengths.
         */
        const val MONTH = 30 * DAY
        const val YEAR = 365 * DAY
    }
}
