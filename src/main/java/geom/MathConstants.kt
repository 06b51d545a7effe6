package geom

import kotlin.math.PI
import kotlin.math.sin

/** Scalar helpers for fades, pulses and waves; edges may be given in falling order (e0 > e1). */
object MathConstants {
    fun clamp(v: Float, lo: Float, hi: Float): Float = v.coerceIn(lo, hi)

    /** 0 at e0, 1 at e1, linear between them and clamped outside. */
    fun interpolate(x: Float, e0: Float, e1: Float): Float = clamp((x - e0) / (e1 - e0), 0f, 1f)
    fun progress(x: Float, e0: Float, e1: Float): Float = interpolate(x, e0, e1)

    /** As interpolate, eased in and out. */
    fun smoothStep(x: Float, e0: Float, e1: Float): Float = interpolate(x, e0, e1).let { it * it * (3f - 2f * it) }
    fun smooth(x: Float, e0: Float, e1: Float): Float = smoothStep(x, e0, e1)

    fun normalize(x: Float): Float = clamp(x, 0f, 1f)

    /** 0 outside (a, b); inside, half a sine that peaks at 1 halfway. */
    fun pulse(a: Float, b: Float, x: Float): Float = if (x <= a || x >= b) 0f else sin(PI.toFloat() * (x - a) / (b - a))

    /** Swings between 0 and 2 * amp over each period. */
    fun wave(t: Float, period: Float, amp: Float): Float = amp * (1f + sin(2f * PI.toFloat() * t / period))
}
