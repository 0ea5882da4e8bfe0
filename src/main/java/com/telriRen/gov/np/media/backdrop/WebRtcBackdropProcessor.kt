/*
 * Filters each captured camera frame through the backdrop engine before it reaches the sink.
 * Frames are scaled so the longest edge is at most 960, converted to I420 and copied into a reused
 * working buffer. The engine then edits that buffer, calling back into scaleNative when it needs a
 * resize. The result is copied into a freshly allocated frame. Any failure forwards the original
 * frame, so the stream keeps running.
 */
package com.telriRen.gov.np.media.backdrop

import android.content.Context
import android.os.SystemClock
import java.nio.ByteBuffer
import kotlin.math.max
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

/**
 * A WebRTC [VideoProcessor] that swaps the camera background through [BackdropEngine]. When
 * [Backdrop] is Off every frame passes through untouched.
 */
class WebRtcBackdropProcessor(ctx: Context) : VideoProcessor {
  /**
   * Runs before the engine property below is initialized, because Kotlin initializers run in
   * declaration order.
   */
  init { Backdrop.init(ctx) }

  private val engine = BackdropEngine(ctx)
  private val scaler = I420Scaler { s, o -> scaleNative(s, o) }
  @Volatile private var sink: VideoSink? = null
  /**
   * Working planes reused across frames and reallocated only when the target size changes.
   */
  private var work: I420? = null
  // Per-size scale buffers for the native path, reused to avoid direct-buffer churn on the hot path.
  private val pool = HashMap<Long, Array<ByteBuffer>>()

  override fun setSink(sink: VideoSink?) { this.sink = sink }

  override fun onCapturerStarted(success: Boolean) {}
  override fun onCapturerStopped() {}

  override fun onFrameCaptured(frame: VideoFrame) {
    // Until a sink is set, frames are discarded.
    val out = sink ?: return
    if (Backdrop.current.value.kind == Backdrop.Kind.Off) { out.onFrame(frame); return }

    val t0 = SystemClock.elapsedRealtime()
    val produced = try { processFrame(frame) } catch (_: Throwable) { null }
    // A null result or any throwable forwards the original frame instead of dropping it.
    if (produced == null) { out.onFrame(frame); return }

    out.onFrame(produced)
    // Releases this reference once the sink has the frame; a sink that keeps the frame must retain
    // it itself.
    produced.release()
    engine.frameDone(t0)
  }

  private fun processFrame(frame: VideoFrame): VideoFrame? {
    val src0 = frame.buffer
    val (ow, oh) = targetSize(src0.width, src0.height)
    // The retain balances the release below, so both branches end holding exactly one reference.
    val src = if (ow == src0.width && oh == src0.height) src0.also { it.retain() }
              else src0.cropAndScale(0, 0, src0.width, src0.height, ow, oh)
    val i420 = src.toI420()
    src.release()
    if (i420 == null) return null
    var wk = work
    if (wk == null || wk.w != ow || wk.h != oh) { wk = I420(ow, oh); work = wk }
    copyIn(i420, wk); i420.release()
    if (!engine.process(wk, frame.rotation, scaler)) return null

    // Allocate fresh per frame rather than wrapping the shared `work` arrays, so each frame owns
    // its own pixels.
    val dst = JavaI420Buffer.allocate(ow, oh)
    copyOut(wk, dst)
    return VideoFrame(dst, frame.rotation, frame.timestampNs)
  }

  // Native scale via pooled direct buffers of exact lengths, one set per source size.
  private fun scaleNative(s: I420, o: I420) {
    // Packs width into the high 32 bits and height into the low bits; for example, 640x480 gives
    // (640 shl 32) or 480.
    val key = (s.w.toLong() shl 32) or s.h.toLong()
    val bufs = pool.getOrPut(key) {
      // Once the map holds more than 6 sizes, all of them are dropped before the new set is added.
      if (pool.size > 6) pool.clear()
      arrayOf(ByteBuffer.allocateDirect(s.y.size), ByteBuffer.allocateDirect(s.u.size),
              ByteBuffer.allocateDirect(s.v.size))
    }
    // Each buffer is refilled from index 0 and rewound, so wrap reads the planes from the start.
    bufs[0].clear(); bufs[0].put(s.y); bufs[0].rewind()
    bufs[1].clear(); bufs[1].put(s.u); bufs[1].rewind()
    bufs[2].clear(); bufs[2].put(s.v); bufs[2].rewind()
    val scaled = JavaI420Buffer.wrap(s.w, s.h, bufs[0], s.w, bufs[1], s.cw, bufs[2], s.cw,
      null).cropAndScale(0, 0, s.w, s.h, o.w, o.h)
    val i = scaled.toI420()
    // If conversion yields null, o keeps its previous contents.
    if (i != null) { copyIn(i, o); i.release() }
    scaled.release()
  }

  companion object {
    /** Caps the longest edge at 960 and rounds both sides down to even values. */
    private fun targetSize(w: Int, h: Int): Pair<Int, Int> {
      val long = max(w, h)
      // Odd sizes lose one pixel; for example, 641x481 becomes 640x480.
      if (long <= 960) return (w and 1.inv()) to (h and 1.inv())
      val s = 960f / long
      // For example, 1920x1080 gives s = 0.5, which yields 960x540.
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
      // When rows are unpadded, one bulk copy suffices; otherwise each row is read at its stride.
      // The duplicate leaves the source position unchanged.
      if (stride == w) { s.position(0); s.get(dst, 0, w * h); return }
      for (r in 0 until h) { s.position(r * stride); s.get(dst, r * w, w) }
    }

    private fun put(src: ByteArray, w: Int, h: Int, dst: ByteBuffer, stride: Int) {
      val d = dst.duplicate()
      // Same rule in reverse: a bulk write when stride equals width, else per-row writes that skip
      // the padding.
      if (stride == w) { d.position(0); d.put(src, 0, w * h); return }
      for (r in 0 until h) { d.position(r * stride); d.put(src, r * w, w) }
    }
  }

  fun dispose() { sink = null; engine.close() }
}
