/*
 * Inflates the video_player layout, whose FrameLayout root is itself the player container.
 */
package com.maoritelevision.newsapp.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.maoritelevision.newsapp.R

/** View binding of layout video_player: its root is the player container. */
class VideoPlayerBinding private constructor(val root: FrameLayout, @JvmField val playerContainer: FrameLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VideoPlayerBinding {
            // The cast throws when the returned view is not a FrameLayout, for example a parent
            // returned when attaching.
            val root = inflater.inflate(R.layout.video_player, parent, attachToParent) as FrameLayout
            // The root goes in twice because the root is also the player container.
            return VideoPlayerBinding(root, root)
        }
    }
}
