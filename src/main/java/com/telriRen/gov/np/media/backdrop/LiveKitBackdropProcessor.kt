package com.telriRen.gov.np.media.backdrop

import android.content.Context
import android.os.SystemClock
import java.nio.ByteBuffer
import kotlin.math.max
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

/**
 * A LiveKit [VideoProcessor] that swaps the camera background while publishing. Pass it to the
 * camera track on creation; when [Backdrop] is Off every frame passes through zero-copy, so it
 * costs nothing in the default state.
 *
 * Frames are processed synchronously in onFrameCaptured. If processing fails, the original frame
 * is passed through instead.
 */
class LiveKitBackdropProcessor(ctx: Context) : VideoProcessor {
  init { Backdrop.init(ctx) }

  private val engine = BackdropEngine(ctx)
  private val scaler = I420Scaler { s, o -> scaleNative(s, o) }
  @Volatile private var sink: VideoSink? = null
  private var work: I420? = null
  // Per-size scale buffers for the native path, reused to avoid direct-buffer churn on the hot path.
  private val pool = HashMap<Long, Array<ByteBuffer>>()

  override fun setSink(sink: VideoSink?) { this.sink = sink }

  override fun onCapturerStarted(success: Boolean) {}
  override fun onCapturerStopped() {}

  override fun onFrameCaptured(frame: VideoFrame) {
    // Read the volatile sink once so a concurrent setSink(null) cannot clear it partway through
    // this frame.
    val out = sink ?: return
    // Fast path: nothing to do → pass the original frame through untouched (no copy).
    if (Backdrop.current.value.kind == Backdrop.Kind.Off) { out.onFrame(frame); return }

    val start = SystemClock.elapsedRealtime()
    // Any failure, including errors thrown by the engine, falls back to the original frame.
    val produced = try { processFrame(frame) } catch (_: Throwable) { null }
    if (produced == null) { out.onFrame(frame); return }   // degrade: never drop the call

    out.onFrame(produced)
    // The sink retains what it keeps; this drops the reference held since construction.
    produced.release()
    // Timing is reported only for frames the engine produced.
    engine.frameDone(start)
  }

  // Downscale to the working resolution, run the engine, then copy into a new frame. Returns null
  // on any conversion failure so the caller passes the original frame through instead of dropping.
  private fun processFrame(frame: VideoFrame): VideoFrame? {
    val src0 = frame.buffer
    val (ow, oh) = targetSize(src0.width, src0.height)
    // Retain the unscaled buffer so the release below balances in both branches; cropAndScale
    // already returns a new reference.
    val src = if (ow == src0.width && oh == src0.height) src0.also { it.retain() }
              else src0.cropAndScale(0, 0, src0.width, src0.height, ow, oh)
    val i420 = src.toI420()
    src.release()
    if (i420 == null) return null

    var wk = work
    if (wk == null || wk.w != ow || wk.h != oh) { wk = I420(ow, oh); work = wk }
    copyIn(i420, wk)
    i420.release()

    if (!engine.process(wk, frame.rotation, scaler)) return null

    // Allocate the output fresh and copy in, rather than wrapping the shared `work` arrays, so
    // each frame owns its own pixels.
    val dst = JavaI420Buffer.allocate(ow, oh)
    copyOut(wk, dst)
    return VideoFrame(dst, frame.rotation, frame.timestampNs)
  }

  // Native scale via pooled direct buffers of exact lengths, one set per source size.
  private fun scaleNative(s: I420, o: I420) {
    // Width goes in the high 32 bits and height in the low, so 640x480 gives (640 shl 32) or 480.
    val key = (s.w.toLong() shl 32) or s.h.toLong()
    val bufs = pool.getOrPut(key) {
      // Once seven sizes are cached, all are dropped before the new one is added.
      if (pool.size > 6) pool.clear()
      arrayOf(ByteBuffer.allocateDirect(s.y.size), ByteBuffer.allocateDirect(s.u.size),
              ByteBuffer.allocateDirect(s.v.size))
    }
    // clear resets position and limit; rewind lets the wrap read from index 0.
    bufs[0].clear(); bufs[0].put(s.y); bufs[0].rewind()
    bufs[1].clear(); bufs[1].put(s.u); bufs[1].rewind()
    bufs[2].clear(); bufs[2].put(s.v); bufs[2].rewind()
    val scaled = JavaI420Buffer.wrap(s.w, s.h, bufs[0], s.w, bufs[1], s.cw, bufs[2], s.cw,
      null).cropAndScale(0, 0, s.w, s.h, o.w, o.h)
    val i = scaled.toI420()
    // If conversion fails, o keeps its previous contents.
    if (i != null) { copyIn(i, o); i.release() }
    scaled.release()
  }

  companion object {
    /** Caps the longest edge at 960 and rounds both sides down to even values. */
    private fun targetSize(w: Int, h: Int): Pair<Int, Int> {
      val long = max(w, h)
      // For example, 1280x720 scales by 0.75 to 960x540, while 641x480 only rounds to 640x480.
      // Even sides keep the chroma planes exactly half size.
      if (long <= 960) return (w and 1.inv()) to (h and 1.inv())
      val s = 960f / long
      return ((w * s).toInt() and 1.inv()) to ((h * s).toInt() and 1.inv())
    }

    private fun copyIn(b: VideoFrame.I420Buffer, dst: I420) {
      plane(b.dataY, b.strideY, dst.y, dst.w, dst.h)
      plane(b.dataU, b.strideU, dst.u, dst.cw, dst.ch)
      plane(b.dataV, b.strideV, dst.v, dst.cw, dst.ch)
    }

    private fun copyOut(src: I420, b: JavaI420Buffer) {
      put(src.y, src.w, src.h, b.dataY, b.strideY)
      put(src.u, src.cw, src.ch, b.dataU, b.strideU)
      put(src.v, src.cw, src.ch, b.dataV, b.strideV)
    }

    private fun plane(src: ByteBuffer, stride: Int, dst: ByteArray, w: Int, h: Int) {
      val s = src.duplicate()
      // Duplicate so the source buffer's position is untouched; packed rows copy in one call.
      if (stride == w) { s.position(0); s.get(dst, 0, w * h); return }
      for (r in 0 until h) { s.position(r * stride); s.get(dst, r * w, w) }
    }

    private fun put(src: ByteArray, w: Int, h: Int, dst: ByteBuffer, stride: Int) {
      val d = dst.duplicate()
      if (stride == w) { d.position(0); d.put(src, 0, w * h); return }
      for (r in 0 until h) { d.position(r * stride); d.put(src, r * w, w) }
    }
  }

  fun dispose() { sink = null; engine.close() }
}
