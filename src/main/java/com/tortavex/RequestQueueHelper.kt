package com.tortavex

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Holds a single Volley queue for the whole process.
 */
object RequestQueueHelper {
    private var mRequestQueue: RequestQueue? = null

    /**
     * Fetch the request queue or create a new one.
     * @return A RequestQueue.
     */
    fun getRequestQueue(context: Context): RequestQueue {
        // lazy initialize the request queue, the queue instance will be
        // created when it is accessed for the first time
        if (mRequestQueue == null) {
            // The application context is used so the queue does not hold on to the Activity that
            // first asked for it. The check is not synchronized.
            mRequestQueue = Volley.newRequestQueue(context.applicationContext)
        }

        return mRequestQueue!!
    }

    fun cancelAll(context: Context) {
        // The filter matches every request, so every queued and in-flight request is cancelled.
        getRequestQueue(context).cancelAll { request -> true }
    }

    fun getDefaultHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["User-Agent"] = "Mozilla/5.0 (Linux; Android) Havasu-Scanner-Feed-app/3.0/contact@mail.example"
        return headers
    }
}
