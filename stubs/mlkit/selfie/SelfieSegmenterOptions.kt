/** Stand-in of ML Kit's SelfieSegmenterOptions (see ../Segmentation.kt). */
package com.google.mlkit.vision.segmentation.selfie

/** Options of a selfie segmenter: single-image or stream mode. */
class SelfieSegmenterOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var mode = SINGLE_IMAGE_MODE
        fun setDetectorMode(mode: Int): Builder { this.mode = mode; return this }
        fun build(): SelfieSegmenterOptions = SelfieSegmenterOptions(mode)
    }
    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
