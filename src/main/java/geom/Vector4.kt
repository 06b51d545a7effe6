package geom

/** A 4-component vector, also used as an RGBA colour; its components are one live array. */
class Vector4(x: Float, y: Float, z: Float, w: Float) {
    constructor(v: Vector3, w: Float) : this(v.data[0], v.data[1], v.data[2], w)

    @JvmField val data = floatArrayOf(x, y, z, w)
    val values: FloatArray get() = data
}
