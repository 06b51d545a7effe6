package geom

/** A 3D vector (x, y, z); its components are one live array under several names. */
class Vector3(x: Float, y: Float, z: Float) {
    constructor(v: Float) : this(v, v, v)

    @JvmField val data = floatArrayOf(x, y, z)

    fun getData(): FloatArray = data
    fun values(): FloatArray = data

    override fun toString(): String = "(${data[0]}, ${data[1]}, ${data[2]})"
}
