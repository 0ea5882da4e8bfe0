/**
 * Stand-in of the ML Kit selfie-segmentation members the camera backdrop calls
 * (com.google.mlkit:segmentation-selfie is not served here). Its segmenter finds no person:
 * every request fails with UNAVAILABLE, so BackdropEngine leaves each frame as captured.
 */
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.Closeable
import java.nio.ByteBuffer

/** Entry point: a segmenter for the given options. */
object Segmentation {
    @JvmStatic
    fun getClient(options: SelfieSegmenterOptions): Segmenter = object : Segmenter {
        override fun process(image: InputImage): Task<SegmentationMask> =
            Tasks.forException(MlKitException("selfie segmentation is not available in this build", MlKitException.UNAVAILABLE))
        override fun close() {}
    }
}

/** Segments one image into a person mask. */
interface Segmenter : Closeable {
    fun process(image: InputImage): Task<SegmentationMask>
}

/** Person confidence per pixel (floats 0..1, width × height, native byte order). */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)
