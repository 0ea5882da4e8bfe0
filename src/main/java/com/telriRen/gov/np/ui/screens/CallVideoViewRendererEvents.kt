package com.telriRen.gov.np.ui.screens

import io.getstream.webrtc.android.ui.VideoTextureViewRenderer
import org.webrtc.RendererCommon

/**
 * Adaptive framing: with the rotation-applied frame size, the view fills (crops) when frame and
 * view share an orientation, and fits the whole frame when their orientations differ.
 */
internal class CallVideoViewRendererEvents(
    private val adaptiveFit: Boolean,
    private val view: VideoTextureViewRenderer
) : RendererCommon.RendererEvents {

    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
        if (!adaptiveFit) return
        // Rotations of 90 or 270 swap the axes. A 640x480 frame at rotation 90 counts as 480x640.
        val upright = rotation % 180 == 0
        val frameWidth = if (upright) width else height
        val frameHeight = if (upright) height else width
        view.post {
            // A square view or frame counts as portrait.
            val panePortrait = view.width <= view.height
            val framePortrait = frameWidth <= frameHeight
            view.setScalingType(
                if (panePortrait == framePortrait) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                else RendererCommon.ScalingType.SCALE_ASPECT_FIT
            )
        }
    }

    override fun onFirstFrameRendered() = Unit
}
