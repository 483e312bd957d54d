/*
 * Downloads one fixed image on a new background thread and posts the decoded bitmap to the
 * ImageView's UI thread. A failed download or decode leaves the view unchanged.
 */
package com.tortavex

import android.graphics.BitmapFactory
import android.widget.ImageView
import kotlin.concurrent.thread
import java.net.URL

object SponsorLogoLoader {
    private const val SERVPRO_LOGO_URL = "https://www.local-alerts.example/wp-content/uploads/2023/04/sponsor-ad.jpg"

    fun loadServproLogo(imageView: ImageView) {
        // Each call starts its own thread and downloads again, with no caching.
        thread {
            val bitmap = try {
                URL(SERVPRO_LOGO_URL).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) {
                null
            }
            if (bitmap != null) {
                // View changes must run on the UI thread, so the bitmap is posted to the view.
                imageView.post { imageView.setImageBitmap(bitmap) }
            }
        }
    }
}
