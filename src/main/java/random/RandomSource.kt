package random

import platform.Environment
import kotlin.random.Random

/**
 * A kotlin.random.Random that draws from [source], with the picks the scripts call. The companion
 * draws from the environment's seeded source; create(seed) and the Int constructor give their own.
 */
open class RandomSource(private val source: Random = Environment.random) : Random() {
    constructor(seed: Int) : this(Random(seed))

    override fun nextBits(bitCount: Int): Int = source.nextBits(bitCount)

    /** 0 until n. */
    fun next(n: Int): Int = nextInt(n)
    fun range(from: Float, until: Float): Float = from + nextFloat() * (until - from)
    fun <T> pick(values: Array<T>): T = values.random(this)
    fun <T> randomElement(values: Array<T>): T = pick(values)

    companion object : RandomSource() {
        fun create(seed: Int): RandomSource = RandomSource(seed)
    }
}
