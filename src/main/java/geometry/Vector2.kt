package geometry

import kotlin.math.sqrt

/**
 * A 2D vector (x, z on the ground plane). Its components are one live array under several
 * names; add, sub, mul and div return new vectors and never change the receiver.
 */
class Vector2(x: Float, y: Float) {
    constructor(v: Float) : this(v, v)
    constructor() : this(0f)

    @JvmField val data = floatArrayOf(x, y)
    val coords: FloatArray get() = data
    val xy: FloatArray get() = data

    fun getData(): FloatArray = data
    fun getValues(): FloatArray = data
    fun values(): FloatArray = data
    fun coords(): FloatArray = data
    fun toArray(): FloatArray = data

    fun copy(): Vector2 = Vector2(data[0], data[1])
    fun add(v: Vector2): Vector2 = Vector2(data[0] + v.data[0], data[1] + v.data[1])
    fun sub(v: Vector2): Vector2 = Vector2(data[0] - v.data[0], data[1] - v.data[1])
    fun mul(f: Float): Vector2 = Vector2(data[0] * f, data[1] * f)
    fun div(f: Float): Vector2 = Vector2(data[0] / f, data[1] / f)
    fun scale(f: Float): Vector2 = mul(f)
    operator fun plus(v: Vector2): Vector2 = add(v)
    operator fun minus(v: Vector2): Vector2 = sub(v)
    operator fun times(f: Float): Vector2 = mul(f)
    fun toPoint(): Vector2 = copy()

    /** A new vector turned by the angle in degrees. */
    fun rotate(deg: Float): Vector2 {
        val r = Math.toRadians(deg.toDouble())
        val c = kotlin.math.cos(r).toFloat()
        val s = kotlin.math.sin(r).toFloat()
        return Vector2(data[0] * c - data[1] * s, data[0] * s + data[1] * c)
    }
    fun length(): Float = sqrt(data[0] * data[0] + data[1] * data[1])
    fun distance(v: Vector2): Float = sub(v).length()

    /** Scales this vector in place to the given length. */
    fun normalize(len: Float = 1f): Vector2 {
        val current = length()
        if (current > 0f) {
            data[0] *= len / current
            data[1] *= len / current
        }
        return this
    }

    override fun toString(): String = "(${data[0]}, ${data[1]})"
}
