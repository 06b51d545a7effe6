package platform

/** The host's environment: the seed of the seeded random sources (the example may set it). */
object Environment {
    @JvmField var seed: Int = 0

    fun getSeed(): Int = seed
    fun randomSeed(): Int = seed
}
