/*
 * Holds the news list and the progress and failure flags for one screen, and fills them from a
 * single RSS download each time refresh is called. refresh resets all three LiveData values,
 * queues an RssRequest on the shared request queue, and the request's listener writes the outcome
 * back.
 */
package com.tortavex

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.RequestQueue

class MainViewModel : ViewModel() {
    private val _items = MutableLiveData<List<RssRequest.NewsItem>>()
    val items: LiveData<List<RssRequest.NewsItem>> get() = _items

    private val _showProgressBar = MutableLiveData<Boolean>()
    val showProgressBar: LiveData<Boolean> get() = _showProgressBar

    private val _showFailureMessage = MutableLiveData<Boolean>()
    val showFailureMessage: LiveData<Boolean> get() = _showFailureMessage

    /**
     * postValue is used for every update so the values can be set from whatever thread runs the
     * listener. The list is emptied first so old items are not shown while the new download runs.
     */
    fun refresh(context: Context) {
        _showProgressBar.postValue(true)
        _showFailureMessage.postValue(false)
        _items.postValue(emptyList())

        val queue: RequestQueue = RequestQueueHelper.getRequestQueue(context)
        val rssRequest = RssRequest(
            context = context,
            listener = object : RssRequest.RssListener {
                override fun onDownloadSucceeded(newsInfo: RssRequest.NewsInfo) {
                    _items.postValue(newsInfo.list)
                    _showProgressBar.postValue(false)
                    _showFailureMessage.postValue(false)
                }

                // On failure the list stays empty, because refresh already cleared it.
                override fun onDownloadFailed() {
                    Log.e(TAG, "Failed to get RSS feed")
                    _showProgressBar.postValue(false)
                    _showFailureMessage.postValue(true)
                }
            }
        )
        queue.add(rssRequest)
    }

    companion object {
        private val TAG = MainViewModel::class.java.simpleName
    }
}
