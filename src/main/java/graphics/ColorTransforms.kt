package graphics

import geom.Vector4

/** Colour transforms are FloatArray(8): multipliers r, g, b, a, then offsets r, g, b, a. */
object ColorTransforms {
    /** No change of colour, alpha multiplied by [alpha]. */
    fun create(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
    fun fromAlpha(alpha: Float): FloatArray = create(alpha)

    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** a + (b - a) * t, value by value. */
    fun mix(a: FloatArray, b: FloatArray, t: Float): FloatArray = FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }

    /** A new transform whose result is multiplied by the colour, channel by channel. */
    fun transformColor(ct: FloatArray, c: Vector4): FloatArray = FloatArray(ct.size) { ct[it] * c.data[it % 4] }
    fun tint(ct: FloatArray, c: Vector4): FloatArray = transformColor(ct, c)
}
