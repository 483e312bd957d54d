/*
 * Exercises the scanner tab and ScannerAudioService together. Tapping Play in MainActivity starts
 * the service with an Intent, which the test takes from the shadow application. The test then
 * builds the service from that Intent and drives it with further start commands, each with a
 * rising start id. The service's private players map is read by reflection to see which feeds play
 * and at what volume. StreamStateStore is checked for the feeds kept as active.
 */
package com.tortavex

import android.content.Intent
import android.media.MediaPlayer
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScannersTabTest {
    @Before
    fun setUp() {
        TestSupport.startSite()
        TestSupport.signedInMember()
        // Makes the activity open on the scanners tab.
        LaunchState.setLastTab(TestSupport.app, "scanners")
        // The device's player knows every stream: an hour long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun content(activity: MainActivity): LinearLayout = activity.findViewById(R.id.contentContainer)

    /**
     * Clicks the first TextView reading Play, waits until StreamStateStore has a start time for
     * Police Dispatch, and returns the service Intent the activity started.
     */
    private fun playPoliceFeed(activity: MainActivity): Intent {
        content(activity).allViews().filterIsInstance<TextView>().first { it.text == "Play" }.performClick()
        TestSupport.waitFor { StreamStateStore.loadStartedAt(activity, "Police Dispatch") > 0L }
        return shadowOf(TestSupport.app).nextStartedService
    }

    /**
     * Reads ScannerAudioService's private players field by reflection; the map is keyed by feed
     * name, as the getValue calls use it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun players(service: ScannerAudioService): Map<String, MediaPlayer> =
        ScannerAudioService::class.java.getDeclaredField("players").apply { isAccessible = true }.get(service) as Map<String, MediaPlayer>

    @Test
    fun playStartsTheServiceWithTheStreamUrlAndShowsTheFeedInTheMixer() {
        val activity = start()
        val playIntent = playPoliceFeed(activity)

        assertEquals(ScannerAudioService.ACTION_PLAY, playIntent.action)
        assertTrue(playIntent.getStringExtra(ScannerAudioService.EXTRA_STREAM_URL)!!.startsWith("https://streams.desertwire.example/lhcpd?key="))
        assertEquals("Playing: Police Dispatch", activity.findViewById<TextView>(R.id.miniMixerText).text.toString())
        TestSupport.waitFor { content(activity).texts().any { it == "Playing  ·  1 listening" } }

        // Robolectric records started services rather than running them, so the test builds one
        // from the captured Intent and delivers it as start id 1.
        val service = Robolectric.buildService(ScannerAudioService::class.java, playIntent).create().startCommand(0, 1).get()
        // Idles the looper so the player's prepare, given a delay of 0 by the media info above,
        // completes before isPlaying is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(players(service).getValue("Police Dispatch").isPlaying)
    }

    @Test
    fun refusedStreamUrlRollsTheFeedBackWithTheServerMessage() {
        val activity = start()
        // A sign-in on another device ends this session, so the site refuses the stream URL.
        HsfApiClient.login(TestSupport.MEMBER, "another-device")
        content(activity).allViews().filterIsInstance<TextView>().first { it.text == "Play" }.performClick()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "This account was signed in on another device." }

        // After the refusal the feed must be gone from the activity's active streams and from
        // StreamStateStore, and the mini mixer must be hidden.
        assertTrue(activity.activeStreams.isEmpty())
        assertTrue(StreamStateStore.loadActiveFeeds(activity).isEmpty())
        assertEquals(android.view.View.GONE, activity.findViewById<android.view.View>(R.id.miniMixer).visibility)
    }

    @Test
    fun volumeReachesThePlayerAndStopAllAndSleepTimerStopPlayback() {
        val activity = start()
        val controller = Robolectric.buildService(ScannerAudioService::class.java, playPoliceFeed(activity)).create().startCommand(0, 1)
        val service = controller.get()

        val seekBar = content(activity).allViews().filterIsInstance<SeekBar>().first()
        // Calls the listener directly, as if the user moved the bar to 35, which starts a volume
        // Intent for the service.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 35, true)
        val volumeIntent = shadowOf(TestSupport.app).nextStartedService
        assertEquals(ScannerAudioService.ACTION_SET_VOLUME, volumeIntent.action)
        // Delivers the volume Intent to the same service instance as start id 2.
        controller.withIntent(volumeIntent).startCommand(0, 2)
        // 35 on the bar becomes 0.35 on the player's left channel, checked to within 0.001.
        assertEquals(0.35f, shadowOf(players(service).getValue("Police Dispatch")).leftVolume, 0.001f)

        // STOP_ALL must release every player, clear the stored active feeds and make the service
        // call stopSelf.
        controller.withIntent(ScannerAudioService.intent(activity, ScannerAudioService.ACTION_STOP_ALL)).startCommand(0, 3)
        assertTrue(players(service).isEmpty())
        assertTrue(StreamStateStore.loadActiveFeeds(activity).isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)

        // The sleep timer runs out while a feed plays.
        controller.withIntent(
            ScannerAudioService.intent(activity, ScannerAudioService.ACTION_PLAY, "Fire Dispatch")
                .putExtra(ScannerAudioService.EXTRA_STREAM_URL, "https://streams.desertwire.example/lhcfd?key=k")
        ).startCommand(0, 4)
        SleepTimerStore.setTimer(activity, 1)
        // With the timer set and SLEEP_TIMER delivered, the feed still plays, as the size check
        // shows.
        controller.withIntent(ScannerAudioService.intent(activity, ScannerAudioService.ACTION_SLEEP_TIMER)).startCommand(0, 5)
        assertEquals(1, players(service).size)
        // Rewrites end_time in hsf_sleep_timer to one millisecond in the past, so the timer counts
        // as run out without waiting. Then 61 seconds of main-looper time pass, and the player map
        // must be empty.
        activity.getSharedPreferences("hsf_sleep_timer", 0).edit().putLong("end_time", System.currentTimeMillis() - 1).commit()
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertTrue(players(service).isEmpty())
    }
}
