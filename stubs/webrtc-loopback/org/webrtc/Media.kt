/** Stand-in for tests of org.webrtc (stream-webrtc-android) media: tracks, sources, frames, the camera and the renderer, in plain JVM code instead of the native library. */
package org.webrtc

import android.content.Context
import android.view.SurfaceView
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

open class MediaStreamTrack internal constructor(private val trackId: String, internal val kind: MediaType) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    @Volatile internal var enabled = true
    fun id(): String = trackId
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    /**
     * Frees nothing, so the track keeps working after dispose, unlike org.webrtc, where calls on a
     * disposed track throw IllegalStateException.
     */
    open fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, MediaType.MEDIA_TYPE_AUDIO)

/** A video track: hands every frame of its source (or, for a received track, of the peer's sender) to its sinks. */
class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, MediaType.MEDIA_TYPE_VIDEO) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()
    fun addSink(sink: VideoSink) { if (sink !in sinks) sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
    /**
     * A disabled track hands its sinks nothing here, whereas in org.webrtc the sinks of a disabled
     * video track are sent black frames in place of the source's.
     */
    internal fun deliver(frame: VideoFrame) { if (enabled) sinks.forEach { it.onFrame(frame) } }
}

class MediaStream internal constructor(@JvmField val id: String)

class DataChannel internal constructor()

class MediaConstraints

open class MediaSource internal constructor() {
    open fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

/** A video source: frames from its capturer pass the processor (when one is set), are scaled to the adapted format, and go to its tracks. */
class VideoSource internal constructor() : MediaSource() {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()
    @Volatile private var processor: VideoProcessor? = null
    @Volatile internal var outWidth = 0
    @Volatile internal var outHeight = 0
    @Volatile internal var outFps = 0

    private val output = VideoSink { f -> tracks.forEach { it.deliver(f) } }

    val capturerObserver: CapturerObserver = SourceObserver()

    /** What the capturer hands its frames to; the capturer reads the adapted format through [source]. */
    internal inner class SourceObserver : CapturerObserver {
        val source: VideoSource get() = this@VideoSource
        override fun onCapturerStarted(success: Boolean) { processor?.onCapturerStarted(success) }
        override fun onCapturerStopped() { processor?.onCapturerStopped() }
        // Frames go to the processor or the tracks at the captured size: the format set by
        // adaptOutputFormat is only stored for the loopback camera to read, whereas org.webrtc's
        // VideoSource itself crops, scales and drops each captured frame to that format, whatever
        // the capturer.
        override fun onFrameCaptured(frame: VideoFrame) {
            val p = processor
            if (p != null) p.onFrameCaptured(frame) else output.onFrame(frame)
        }
    }

    /**
     * If the processor is swapped while capturing, org.webrtc tells the outgoing processor
     * onCapturerStopped and the new one onCapturerStarted(true), but this stub only moves the sink
     * over.
     */
    fun setVideoProcessor(newProcessor: VideoProcessor?) {
        processor?.setSink(null)
        processor = newProcessor
        newProcessor?.setSink(output)
    }

    /** Caps what the capturer delivers: the frame fits in width x height (either way round) at most fps frames a second. */
    fun adaptOutputFormat(width: Int, height: Int, fps: Int) { outWidth = width; outHeight = height; outFps = fps }

    override fun dispose() { setVideoProcessor(null); tracks.clear() }
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

interface VideoProcessor : CapturerObserver {
    fun setSink(sink: VideoSink?)
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface RefCounted {
    fun retain()
    fun release()
}

class VideoFrame(private val buffer: Buffer, private val rotation: Int, private val timestampNs: Long) : RefCounted {
    interface Buffer : RefCounted {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        override fun retain()
        override fun release()
        fun cropAndScale(cropX: Int, cropY: Int, cropWidth: Int, cropHeight: Int, scaleWidth: Int, scaleHeight: Int): Buffer
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    fun getBuffer(): Buffer = buffer
    fun getRotation(): Int = rotation
    fun getTimestampNs(): Long = timestampNs
    fun getRotatedWidth(): Int = if (rotation % 180 == 0) buffer.width else buffer.height
    fun getRotatedHeight(): Int = if (rotation % 180 == 0) buffer.height else buffer.width
    override fun retain() = buffer.retain()
    override fun release() = buffer.release()
}

/** An I420 picture in three byte buffers; crop and scale by nearest neighbour. */
class JavaI420Buffer private constructor(
    private val w: Int, private val h: Int,
    private val y: ByteBuffer, private val sY: Int,
    private val u: ByteBuffer, private val sU: Int,
    private val v: ByteBuffer, private val sV: Int,
    private val releaseCallback: Runnable?,
) : VideoFrame.I420Buffer {
    private var refs = 1
    override val width get() = w
    override val height get() = h
    override val dataY: ByteBuffer get() = y.slice()
    override val dataU: ByteBuffer get() = u.slice()
    override val dataV: ByteBuffer get() = v.slice()
    override val strideY get() = sY
    override val strideU get() = sU
    override val strideV get() = sV
    override fun toI420(): VideoFrame.I420Buffer { retain(); return this }
    /**
     * Counts are not checked: retaining or releasing past zero goes on silently, and the callback
     * runs only on the step to zero, whereas org.webrtc's buffers throw IllegalStateException in
     * those cases.
     */
    @Synchronized override fun retain() { refs++ }
    override fun release() {
        val last = synchronized(this) { --refs == 0 }
        if (last) releaseCallback?.run()
    }

    override fun cropAndScale(cropX: Int, cropY: Int, cropWidth: Int, cropHeight: Int, scaleWidth: Int, scaleHeight: Int): VideoFrame.Buffer {
        val out = allocate(scaleWidth, scaleHeight)
        fun plane(src: ByteBuffer, stride: Int, x0: Int, y0: Int, cw: Int, ch: Int, dst: ByteBuffer, dStride: Int, dw: Int, dh: Int) {
            for (r in 0 until dh) {
                val sr = y0 + r * ch / dh
                for (c in 0 until dw) dst.put(r * dStride + c, src.get(sr * stride + x0 + c * cw / dw))
            }
        }
        plane(y, sY, cropX, cropY, cropWidth, cropHeight, out.y, out.sY, scaleWidth, scaleHeight)
        plane(u, sU, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.u, out.sU, (scaleWidth + 1) / 2, (scaleHeight + 1) / 2)
        plane(v, sV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.v, out.sV, (scaleWidth + 1) / 2, (scaleHeight + 1) / 2)
        return out
    }

    companion object {
        @JvmStatic fun allocate(width: Int, height: Int): JavaI420Buffer {
            val cw = (width + 1) / 2; val ch = (height + 1) / 2
            return JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(cw * ch), cw, ByteBuffer.allocateDirect(cw * ch), cw, null)
        }

        @JvmStatic fun wrap(width: Int, height: Int, dataY: ByteBuffer, strideY: Int, dataU: ByteBuffer, strideU: Int,
                            dataV: ByteBuffer, strideV: Int, releaseCallback: Runnable?): JavaI420Buffer =
            JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback)
    }
}

interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
        }
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
}

/** The test host's one camera, facing the user: it films a moving grey ramp. */
class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> get() = arrayOf(FRONT)
    fun isFrontFacing(deviceName: String): Boolean = deviceName == FRONT
    fun isBackFacing(deviceName: String): Boolean = false
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer = LoopbackCamera()

    private companion object { const val FRONT = "loopback-front" }
}

/** Delivers frames of the requested size and rate (as adapted by the source) to the source's observer, on a thread of its own. */
internal class LoopbackCamera : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    private var timer: ScheduledExecutorService? = null
    private var frames = 0L
    private var buffer: JavaI420Buffer? = null

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }

    @Synchronized override fun startCapture(width: Int, height: Int, framerate: Int) {
        val obs = observer ?: return
        val source = (obs as? VideoSource.SourceObserver)?.source
        val t = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "loopback-camera").apply { isDaemon = true } }
        timer = t
        obs.onCapturerStarted(true)
        var nextAt = 0L
        t.scheduleAtFixedRate({
            val now = System.nanoTime()
            val fps = source?.outFps?.takeIf { it > 0 }?.coerceAtMost(framerate) ?: framerate
            if (now < nextAt) return@scheduleAtFixedRate
            nextAt = now + 1_000_000_000L / fps
            var w = width; var h = height
            val ow = source?.outWidth ?: 0; val oh = source?.outHeight ?: 0
            if (ow > 0 && oh > 0) {
                val (lw, lh) = if (width >= height) maxOf(ow, oh) to minOf(ow, oh) else minOf(ow, oh) to maxOf(ow, oh)
                if (w > lw || h > lh) { val s = minOf(lw.toDouble() / w, lh.toDouble() / h); w = (w * s).toInt() and 1.inv(); h = (h * s).toInt() and 1.inv() }
            }
            val b = buffer?.takeIf { it.width == w && it.height == h } ?: JavaI420Buffer.allocate(w, h).also { buffer = it }
            val shade = (frames++ % 200).toByte()
            val y = b.dataY
            for (i in 0 until w) y.put(i, shade)
            b.retain()
            val f = VideoFrame(b, 0, now)
            try { obs.onFrameCaptured(f) } finally { f.release() }
        }, 0, 5, TimeUnit.MILLISECONDS)
    }

    @Synchronized override fun stopCapture() {
        timer?.shutdownNow(); timer = null
        observer?.onCapturerStopped()
    }

    override fun dispose() { stopCapture(); observer = null }
}

/** Draws nothing: counts the frames it was handed and keeps the size of the last one. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink, RendererCommon.RendererEvents {
    @Volatile var framesRendered = 0L
        private set
    @Volatile var lastFrameSize = 0 to 0
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun release() {}
    override fun onFrame(frame: VideoFrame) { framesRendered++; lastFrameSize = frame.getRotatedWidth() to frame.getRotatedHeight() }
}

class RendererCommon {
    interface RendererEvents
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

class VideoCodecInfo(@JvmField val name: String, @JvmField val params: Map<String, String>, @JvmField val scalabilityModes: List<String>)

interface VideoEncoderFactory {
    fun getSupportedCodecs(): Array<VideoCodecInfo>
}

interface VideoDecoderFactory

/** Software codecs only: the test host has no hardware encoder. */
class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory {
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = arrayOf(
        VideoCodecInfo("VP8", emptyMap(), emptyList()), VideoCodecInfo("VP9", emptyMap(), emptyList()),
        VideoCodecInfo("H264", mapOf("packetization-mode" to "1", "profile-level-id" to "42e01f", "level-asymmetry-allowed" to "1"), emptyList()),
    )
}

class HardwareVideoEncoderFactory(sharedContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory {
    /**
     * Lists no codecs on any device, unlike org.webrtc's factory, which lists the hardware
     * encoders the device's MediaCodec offers.
     */
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = emptyArray()
}

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory
