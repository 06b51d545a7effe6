package common

import navigation.Directions

/** -1 when facing direction 1 (-x), +1 when facing direction 2 (+x). */
fun facingSign(facing: Int): Int = Directions.sign(facing)

/** The facing as a direction, 1 or 2. */
fun facingDirection(facing: Int): Int = Directions.toIndex(facing)
