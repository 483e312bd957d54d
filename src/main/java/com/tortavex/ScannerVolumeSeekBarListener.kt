/*
 * Shows the seek bar progress as a percentage label on every change and passes only user-made
 * changes to setScannerVolume. When a drag ends it sends the final value again, using savedVolume
 * if no seek bar is given.
 */
package com.tortavex

import android.widget.SeekBar
import android.widget.TextView

class ScannerVolumeSeekBarListener internal constructor(
    private val volumeLabel: TextView,
    private val activity: MainActivity,
    private val feedName: String,
    private val savedVolume: Int
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        volumeLabel.text = "$progress%"
        if (fromUser) {
            activity.setScannerVolume(feedName, progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        activity.setScannerVolume(feedName, seekBar?.progress ?: savedVolume)
    }
}
