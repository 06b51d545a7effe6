package navigation

/** Facing directions: 1 is -x (left), 2 is +x (right). */
object Directions {
    fun sign(dir: Int): Int = if (dir == 1) -1 else 1
    fun toSign(dir: Int): Int = sign(dir)
    fun fromSign(sign: Int): Int = if (sign < 0) 1 else 2

    /** 1 or 2; leaves 1 and 2 unchanged. */
    fun toIndex(dir: Int): Int = if (dir == 1) 1 else 2
    fun toDirection(dir: Int): Int = toIndex(dir)

    fun opposite(dir: Int): Int = if (dir == 1) 2 else 1
    fun nameOf(dir: Int): String = when (dir) { 1 -> "left"; 2 -> "right"; else -> dir.toString() }
}
