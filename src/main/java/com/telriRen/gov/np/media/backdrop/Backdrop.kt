package com.telriRen.gov.np.media.backdrop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Backdrop — an optional, app-wide background the user can pick.
 *
 * Options:
 *   1. Off or a blur.
 *   2. BUILT-IN artwork — Canvas-drawn wallpapers in [BackdropArt].
 *   3. CUSTOM — a single photo imported from the device gallery, re-encoded and down-sampled
 *      (≤ [MAX_DIM] px on the long edge).
 *
 * The selection is stored in SharedPreferences (one key), so it persists across launches.
 * The custom photo is written to a temp file and then renamed over the live file.
 */
object Backdrop {

    /** One selectable backdrop. [id] is the persisted key. */
    data class Option(val id: String, val label: String, val kind: Kind)

    enum class Kind { Off, BlurLight, BlurStrong, Image, Custom }

    private const val PREFS = "backdrop"
    private const val KEY = "option"

    // ── Built-in options ──
    val OFF = Option("off", "Off", Kind.Off)
    val BLUR_LIGHT = Option("blur_light", "Blur", Kind.BlurLight)
    val BLUR_STRONG = Option("blur_strong", "Strong blur", Kind.BlurStrong)
    val CUSTOM = Option("custom", "Your photo", Kind.Custom)
    val IMAGES = BackdropArt.ids.map { Option(it, BackdropArt.label(it), Kind.Image) }

    @Volatile private var appCtx: Context? = null

    /** Bumped whenever the custom photo file is written or deleted. */
    @Volatile var customRev = 0L
        private set

    /** Every option: off, blurs, artwork and the custom photo. */
    val all: List<Option> get() = listOf(OFF, BLUR_LIGHT, BLUR_STRONG) + IMAGES + CUSTOM

    /** The active backdrop option. */
    private val _current = MutableStateFlow(OFF)
    val current: StateFlow<Option> = _current.asStateFlow()

    /** User-visible note for an implicit backdrop change (set by [autoOff]); cleared by [clearNotice]. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * A null, unknown or retired id resolves to Off rather than failing.
     */
    fun byId(id: String?): Option = all.find { it.id == id } ?: OFF

    /** The remembered application context (null before init). */
    fun ctx(): Context? = appCtx

    /** Restore the saved selection. If a custom photo was selected but its file is gone, fall
     *  back to Off so the UI doesn't promise a photo that no longer exists. */
    fun init(ctx: Context) {
        // Only the first call takes effect, so the first context's application context is kept and
        // later calls skip the preference read.
        if (appCtx != null) return
        appCtx = ctx.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val opt = byId(prefs.getString(KEY, null))
        _current.value = when (opt.kind) {
            // A saved Custom choice whose file is gone loads as Off.
            Kind.Custom -> if (customFile(ctx).exists()) opt else OFF
            else -> opt
        }
    }

    /**
     * Select a backdrop and persist it.
     */
    fun select(ctx: Context, option: Option) {
        init(ctx)
        _current.value = option
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, option.id).apply()
    }

    /**
     * Revert to Off WITH a visible notice — for implicit changes the user didn't ask for.
     * No-op before init or if already Off (so no spurious note).
     */
    internal fun autoOff(message: String) {
        val ctx = appCtx
        if (ctx == null || _current.value.kind == Kind.Off) return
        // Off is persisted first, then the notice is set.
        select(ctx, OFF)
        _notice.value = message
    }

    fun clearNotice() { _notice.value = null }

    fun customFile(ctx: Context): File =
        File(File(ctx.filesDir, "backdrop").apply { mkdirs() }, "custom.jpg")

    /**
     * Import a gallery photo as the custom backdrop.
     */
    fun importCustom(ctx: Context, uri: Uri) {
        val resolver = ctx.contentResolver
        // Decode bounds first so we can sample-down before allocating the full bitmap.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A width of 0 or less covers both an unopenable stream and data BitmapFactory cannot
        // decode.
        if (bounds.outWidth <= 0) throw IllegalArgumentException("That photo couldn't be read.")
        var sample = 1
        // Halve the sample while the halved long edge would still be at least MAX_DIM, so the
        // decode never drops below MAX_DIM and the matrix only ever shrinks it. Example: a 4000 px
        // edge gives sample 2, decoding at 2000 px, which is then scaled to 1600.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_DIM) sample *= 2

        val decoded = resolver.openInputStream(uri)?.use {
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeStream(it, null, opts)
        } ?: throw IllegalArgumentException("That photo couldn't be read.")

        // Honour EXIF orientation (photos are often stored rotated) and cap to MAX_DIM.
        val orientation = runCatching {
            resolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        // Rotating does not change which edge is longest, so the scale factor taken from the
        // decoded size still caps the rotated result at MAX_DIM.
        val m = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
            }
            val longEdge = maxOf(decoded.width, decoded.height)
            if (longEdge > MAX_DIM) {
                val k = MAX_DIM.toFloat() / longEdge
                postScale(k, k)
            }
        }
        // When there is no rotation, flip or scale, the decoded bitmap is written as is.
        val out = if (m.isIdentity) decoded
            else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)

        // Write to a temp file, then rename over the live file.
        val dest = customFile(ctx)
        val tmp = File(dest.parentFile, "custom.tmp")
        FileOutputStream(tmp).use { out.compress(Bitmap.CompressFormat.JPEG, JPEG_Q, it) }
        tmp.renameTo(dest)
        // Bumped after the rename, so a changed customRev means the new file is in place.
        customRev++
    }

    /** Remove the custom photo and fall back to Off if it was active. */
    fun deleteCustom(ctx: Context) {
        customFile(ctx).delete()
        // Bumped even when there was no file to delete.
        customRev++
        if (_current.value.kind == Kind.Custom) select(ctx, OFF)
    }

    private const val MAX_DIM = 1600   // re-encode ceiling (longest edge px)
    private const val JPEG_Q = 88
}
