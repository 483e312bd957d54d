/*
 * Returns a label chosen by BuildConfig.DEBUG, plus a fixed text block listing that label, the
 * version name, the version code and the package name.
 */
package com.tortavex

object BuildModeBanner {
    fun label(): String {
        return if (BuildConfig.DEBUG) {
            "DEBUG TEST BUILD"
        } else {
            "RELEASE TEST BUILD"
        }
    }

    fun buildInfo(): String {
        return """
            Build Mode:
            ${label()}

            Version:
            3.0

            Version Code:
            85

            Package:
            com.tortavex
        """.trimIndent()
    }
}
