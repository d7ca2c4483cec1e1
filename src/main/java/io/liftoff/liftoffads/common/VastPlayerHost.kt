/*
 * Wraps VideoView for a VAST creative. load sets the video, and the caller plays it once onReady
 * fires. While it plays, a repeating 250 ms timer reports progress. Completion, an error, or
 * detaching from the window cancels that timer.
 */
package io.liftoff.liftoffads.common

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.VideoView

/**
 * Plays a VAST creative's video and tells its listener how playback goes.
 */
class VastPlayerHost(context: Context, private val listener: VastPlayerListener) : VideoView(context) {

    interface VastPlayerListener {
        fun onReady()

        /**
         * Called about every 250 ms while the video plays, in milliseconds.
         */
        fun onProgress(elapsed: Long, total: Long)

        fun onComplete()

        fun onFailure()
    }

    private val progressTimer = CountdownTimer(250, autoRestart = true) {
        // Ticks that fall while the video is paused or buffering are skipped, so progress is only
        // reported during playback.
        if (isPlaying) listener.onProgress(currentPosition.toLong(), duration.toLong())
    }

    init {
        id = generateViewId()
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setOnPreparedListener { listener.onReady() }
        setOnCompletionListener {
            progressTimer.cancel()
            listener.onComplete()
        }
        setOnErrorListener { _, _, _ ->
            progressTimer.cancel()
            listener.onFailure()
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            true
        }
    }

    fun load(uri: Uri) {
        setVideoURI(uri)
    }

    fun play() {
        start()
        progressTimer.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        progressTimer.cancel()
    }
}
