/*
 * Runs scanner streams as a foreground service driven by command intents, with one MediaPlayer per
 * feed name in players. onStartCommand dispatches play, stop, stop-all and volume commands, then
 * reschedules the sleep-timer check. Each stop path also updates StreamStateStore, so the saved
 * active set follows the players. When the last player goes, shutDown cancels the timer check,
 * removes the notification and stops the service.
 */
package com.tortavex

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Plays the active scanner feeds in the foreground, one MediaPlayer per feed.
 */
class ScannerAudioService : Service() {

    companion object {
        const val ACTION_PLAY = "com.tortavex.action.PLAY"
        const val ACTION_STOP = "com.tortavex.action.STOP"
        const val ACTION_STOP_ALL = "com.tortavex.action.STOP_ALL"
        const val ACTION_SET_VOLUME = "com.tortavex.action.SET_VOLUME"
        const val ACTION_SLEEP_TIMER = "com.tortavex.action.SLEEP_TIMER"
        const val EXTRA_FEED_NAME = "feed_name"
        const val EXTRA_STREAM_URL = "stream_url"
        private const val NOTIFICATION_ID = 4302

        /**
         * For ACTION_PLAY the caller must also put EXTRA_STREAM_URL on the intent, or
         * onStartCommand drops the command.
         */
        fun intent(context: Context, action: String, feedName: String? = null): Intent =
            Intent(context, ScannerAudioService::class.java)
                .setAction(action)
                .putExtra(EXTRA_FEED_NAME, feedName)
    }

    /**
     * Insertion order is kept, so the notification lists feeds in start order. A feed that is
     * played again moves to the end.
     */
    private val players = linkedMapOf<String, MediaPlayer>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable lets removeCallbacks cancel any pending check before another is posted.
     */
    private val sleepCheck = Runnable { checkSleepTimer() }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Service callbacks and the handler both run on the main thread, so players is only touched
     * from one thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val feedName = intent?.getStringExtra(EXTRA_FEED_NAME)
        when (intent?.action) {
            ACTION_PLAY -> {
                val url = intent.getStringExtra(EXTRA_STREAM_URL)
                // A play command without a name, or with a blank URL, does nothing.
                if (feedName != null && !url.isNullOrBlank()) play(feedName, url)
            }
            ACTION_STOP -> if (feedName != null) stopFeed(feedName)
            ACTION_STOP_ALL -> stopAll()
            ACTION_SET_VOLUME -> if (feedName != null) applyVolume(feedName)
        }
        scheduleSleepCheck()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(sleepCheck)
        players.values.forEach { it.release() }
        players.clear()
        super.onDestroy()
    }

    private fun play(feedName: String, url: String) {
        // Releasing any old player for this name keeps one stream per feed.
        players.remove(feedName)?.release()
        // The notification is built before the new player is stored. With no other feed active,
        // its text names feedName; otherwise it lists the feeds already in players.
        startForeground(NOTIFICATION_ID, buildNotification(feedName))
        val player = MediaPlayer()
        // The player is stored before setup, so applyVolume finds it and streamFailed can release
        // it.
        players[feedName] = player
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(url)
            applyVolume(feedName)
            player.setOnPreparedListener { it.start() }
            player.setOnErrorListener { _, _, _ ->
                streamFailed(feedName)
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.setOnCompletionListener { streamFailed(feedName) }
            // Playback begins in the prepared listener. A setDataSource failure is caught below
            // and reported like a stream error.
            player.prepareAsync()
        } catch (_: Exception) {
            streamFailed(feedName)
        }
    }

    private fun applyVolume(feedName: String) {
        val volume = StreamVolumeStore.asPlayerVolume(StreamVolumeStore.getVolume(this, feedName))
        players[feedName]?.setVolume(volume, volume)
    }

    // A live stream that errors or ends is dropped from the active feeds and reported.
    private fun streamFailed(feedName: String) {
        stopFeed(feedName)
        StreamHealthUi.showStreamError(this, feedName)
    }

    private fun stopFeed(feedName: String) {
        players.remove(feedName)?.release()
        StreamStateStore.saveActiveFeeds(this, StreamStateStore.loadActiveFeeds(this) - feedName)
        StreamStateStore.clearStartedAt(this, feedName)
        // Passing null makes the rebuilt notification list only the remaining keys.
        if (players.isEmpty()) shutDown() else startForeground(NOTIFICATION_ID, buildNotification(null))
    }

    private fun stopAll() {
        // Start times are cleared for each playing feed, while the saved active set is emptied as
        // a whole.
        players.keys.toList().forEach { StreamStateStore.clearStartedAt(this, it) }
        players.values.forEach { it.release() }
        players.clear()
        StreamStateStore.saveActiveFeeds(this, emptySet())
        shutDown()
    }

    private fun shutDown() {
        handler.removeCallbacks(sleepCheck)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun scheduleSleepCheck() {
        handler.removeCallbacks(sleepCheck)
        val end = SleepTimerStore.getEndTime(this)
        if (end > 0L && players.isNotEmpty()) {
            // An end time already passed gives a delay of 0. For example, an end 1000 ms ago gives
            // -1000, coerced to 0, so the check runs on the next loop. With no timer or no
            // players, nothing is posted.
            handler.postDelayed(sleepCheck, (end - System.currentTimeMillis()).coerceAtLeast(0L))
        }
    }

    private fun checkSleepTimer() {
        // A timer cleared meanwhile stops nothing; remainingMinutes is 0 once the end has passed.
        if (SleepTimerStore.getEndTime(this) <= 0L) return
        // Otherwise the check is posted again for the stored end time.
        if (SleepTimerStore.remainingMinutes(this) == 0) stopAll() else scheduleSleepCheck()
    }

    private fun buildNotification(feedName: String?): android.app.Notification {
        // Keys a and b give "a, b". With no players, the text falls back to feedName.
        val playing = players.keys.ifEmpty { listOfNotNull(feedName) }.joinToString(", ")
        return NotificationCompat.Builder(this, NotificationChannels.CHANNEL_SCANNER_AUDIO)
            .setSmallIcon(R.drawable.info)
            .setContentTitle("Scanner audio")
            .setContentText("Playing: $playing")
            .setOngoing(true)
            .addAction(0, "Stop all", android.app.PendingIntent.getService(
                this,
                0,
                intent(this, ACTION_STOP_ALL),
                android.app.PendingIntent.FLAG_IMMUTABLE
            ))
            .build()
    }
}
