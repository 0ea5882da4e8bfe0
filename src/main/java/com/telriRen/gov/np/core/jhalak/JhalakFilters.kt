package com.telriRen.gov.np.core.jhalak

import kotlin.math.cos
import kotlin.math.pow

/**
 * Jhalak filters. The filter recipe (a [JhalakApi.FilterSpec]) becomes one
 * color matrix, exposed in Android ColorMatrix form ([androidMatrix]) and as a
 * GLSL `mat4` ([glMatrix]).
 *
 * This object is pure Kotlin (no android.graphics).
 */
object JhalakFilters {
    /**
     * 20-float row-major ColorMatrix: `[ RR,RG,RB,RA,RC,  GR,…,GC,  BR,…,BC,
     * AR,…,AC ]` mapping `(r,g,b,a,1)` to the output color in 0..1.
     */
    fun matrix(f: JhalakApi.FilterSpec): FloatArray {
        // k folds brightness and contrast into one slope. t re-centers contrast on mid-gray: c =
        // 1.2 gives t = -0.1, so 0.5 maps to 0.5·1.2 − 0.1 = 0.5 when b = 1.
        val eff = effective(f)
        val k = eff.b * eff.c
        val t = (1f - eff.c) * 0.5f
        // Saturation via the ITU-R BT.709 luma weights.
        val s = eff.s
        val sr = 0.213f
        val sg = 0.715f
        val sb = 0.072f
        val m = FloatArray(20)
        // Each row sums to 1 for any s (row 0: 0.787s + 0.213 + 0.715 − 0.715s + 0.072 − 0.072s =
        // 1), so grays stay gray and s = 0 yields pure luma.
        val rg = sg - s * sg
        val rb = sb - s * sb
        val rr = sr - s * sr
        // Row 0 = red out, 1 = green, 2 = blue.
        val row = arrayOf(
            floatArrayOf(0.787f * s + sr, rg, rb),
            floatArrayOf(rr, 0.285f * s + sg, rb),
            floatArrayOf(rr, rg, s * 0.928f + sb),
        )
        // Warmth as per-channel linear gain (red/blue push).
        val gain = floatArrayOf(
            1f + 0.12f * eff.w,
            1f,
            1f - 0.12f * eff.w,
        )
        // Fade lifts blacks toward mid-gray and lowers contrast.
        val fadeK = 1f - 0.25f * eff.f
        // Fade pivots on 0.5: 0.5·(1 − 0.25f) + 0.125f = 0.5. The Fade preset (f = 0.6) lifts
        // black to 0.075 and scales slopes by 0.85.
        val fadeOff = 0.125f * eff.f
        val tint = floatArrayOf(eff.tr, eff.tg, eff.tb)
        for (o in 0..2) {
            for (i in 0..2) {
                m[o * 5 + i] = row[o][i] * k * gain[o] * fadeK
            }
            m[o * 5 + 3] = 0f // input alpha does not feed the color channels
            // Offset: contrast re-centering, fade lift, tint.
            var off = 0f
            for (i in 0..2) off += row[o][i] * t
            // Because the saturation row sums to 1, off equals t, so gain and fade scale the
            // contrast offset exactly like the slopes.
            m[o * 5 + 4] = off * gain[o] * fadeK + fadeOff + tint[o]
        }
        // Index 18 is the alpha-to-alpha weight. The alpha offset at 19 stays 0, so alpha is
        // copied unchanged.
        m[18] = 1f
        return m
    }

    /**
     * Android's ColorMatrix row-major arrays treat offsets as 0..255, so the
     * offset column is scaled here.
     */
    fun androidMatrix(f: JhalakApi.FilterSpec): FloatArray {
        val m = matrix(f)
        // Only the RGB offsets at 4, 9 and 14 scale, since the alpha offset is 0. For example,
        // 0.075 becomes 19.125.
        m[4] *= 255f
        m[9] *= 255f
        m[14] *= 255f
        return m
    }

    /**
     * 4x4 column-major (GLSL `mat4`) of the same color operator as [matrix]:
     * columns 0–2 hold the input channel weights, column 3 the translation,
     * and alpha passes through. Index `i` is column `i / 4`, row `i % 4`.
     */
    fun glMatrix(f: JhalakApi.FilterSpec): FloatArray {
        val m = matrix(f)
        val g = FloatArray(16)
        for (o in 0..2) {
            for (i in 0..2) g[i * 4 + o] = m[o * 5 + i] // column i, row o = weight of input i in output o
            g[12 + o] = m[o * 5 + 4]                    // translation column
        }
        // Row 3 holds only index 15, so the fourth output equals the fourth input, and the
        // translation column is weighted by that same component.
        g[15] = 1f                                       // alpha passes through
        return g
    }

    /**
     * Cos⁴ vignette as 11 radial stops (center→edge), sampled every 10% of
     * the radius. All 0 when vignette == 0.
     */
    fun vignetteStops(f: JhalakApi.FilterSpec): FloatArray {
        val v = effective(f).v
        return FloatArray(11) { i ->
            val c = cos(i * v / 10f)
            1f - c.pow(4)
        }
    }

    /**
     * The user-facing knobs folded through the preset.
     */
    data class Effective(
        val b: Float,
        val c: Float,
        val s: Float,
        val w: Float,
        val f: Float,
        val tr: Float,
        val tg: Float,
        val tb: Float,
        val v: Float,
    )

    /**
     * Knobs are clamped to −1..1 before scaling. Saturation −1 always gives 0, and Festival (1.5)
     * at +1 gives 3.0, capped to 2.5. Fade and tint come only from the preset.
     */
    fun effective(f: JhalakApi.FilterSpec): Effective {
        val p = preset(f.preset)
        return Effective(
            b = (p.b + 0.3f * f.brightness.clamp(-1f, 1f)).clamp(0.4f, 1.6f),
            c = (p.c + 0.4f * f.contrast.clamp(-1f, 1f)).clamp(0.4f, 1.8f),
            s = (p.s * (1f + f.saturation.clamp(-1f, 1f))).clamp(0f, 2.5f),
            w = (p.w + f.warmth.clamp(-1f, 1f)).clamp(-1f, 1f),
            f = p.f,
            tr = p.tr,
            tg = p.tg,
            tb = p.tb,
            v = (p.v + f.vignette.clamp(0f, 1f)).clamp(0f, 1f),
        )
    }

    /** Neutral recipe (== `none` preset, no knobs). */
    fun isNeutral(f: JhalakApi.FilterSpec): Boolean =
        f.preset == "none" && f.brightness == 0f && f.contrast == 0f &&
            f.saturation == 0f && f.warmth == 0f && f.vignette == 0f

    /** The preset with the given name, or the first (`none`) if there is none. */
    fun preset(name: String?): Preset = presets.firstOrNull { it.name == name } ?: presets[0]

    // Base multipliers are neutral (1/1/1) for 'none'.
    data class Preset(
        val name: String,
        val label: String,
        val b: Float,
        val c: Float,
        val s: Float,
        val w: Float,
        val f: Float,
        val tr: Float,
        val tg: Float,
        val tb: Float,
        val v: Float,
    )

    /**
     * presets[0] must stay `none`, because preset() falls back to it for unknown or null names.
     */
    val presets: List<Preset> = listOf(
        Preset("none", "None", 1.0f, 1.0f, 1.0f, 0f, 0f, 0f, 0f, 0f, 0f),
        Preset("vivid", "Vivid", 1.03f, 1.12f, 1.35f, 0.05f, 0f, 0f, 0f, 0f, 0f),
        Preset("warm", "Warm", 1.03f, 1.02f, 1.08f, 0.50f, 0f, 0.015f, 0.005f, 0f, 0f),
        Preset("cool", "Cool", 1.0f, 1.04f, 0.98f, -0.50f, 0f, 0f, 0.005f, 0.015f, 0f),
        Preset("mono", "Mono", 1.02f, 1.12f, 0.0f, 0f, 0f, 0f, 0f, 0f, 0.25f),
        Preset("vintage", "Vintage", 1.02f, 0.90f, 0.65f, 0.35f, 0.40f, 0.020f, 0.010f, -0.020f, 0.45f),
        Preset("himalaya", "Himalaya", 1.05f, 1.15f, 1.05f, -0.35f, 0f, -0.010f, 0f, 0.015f, 0f),
        Preset("dusk", "Dusk", 0.98f, 1.05f, 1.10f, 0.30f, 0.10f, 0.050f, 0f, 0.035f, 0.35f),
        Preset("festival", "Festival", 1.05f, 1.10f, 1.50f, 0.35f, 0f, 0.010f, 0f, 0f, 0.15f),
        Preset("noir", "Noir", 0.95f, 1.45f, 0.0f, 0f, 0f, 0f, 0f, 0f, 0.60f),
        Preset("fade", "Fade", 1.04f, 0.85f, 0.80f, 0f, 0.60f, 0f, 0f, 0f, 0f),
    )

    /**
     * Every call passes lo < hi, which coerceIn requires.
     */
    private fun Float.clamp(lo: Float, hi: Float) = this.coerceIn(lo, hi)
}
