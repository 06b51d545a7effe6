package platform

import kotlin.random.Random

/** The host's environment: the seed of the seeded random sources (the example may set it). */
object Environment {
    @JvmField var seed: Int = 0

    fun getSeed(): Int = seed
    fun randomSeed(): Int = seed

    private var source = Random(seed)

    /** The seeded source that the shared random picks draw from; restart() starts it again from the seed. */
    val random: Random = object : Random() {
        override fun nextBits(bitCount: Int): Int = source.nextBits(bitCount)
    }

    fun restart() {
        source = Random(seed)
    }
}
