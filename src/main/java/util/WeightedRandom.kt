package util

import platform.Environment
import kotlin.random.Random

/** Picks one of the values at random, each with the chance of its weight over the total. */
class WeightedRandom<T>(private val entries: Array<out Pair<Float, T>>, private val random: Random = Environment.random) {
    constructor(first: Pair<Float, T>, vararg rest: Pair<Float, T>) : this(arrayOf(first) + rest)

    /** Throws NoSuchElementException when there are no values. */
    fun pick(): T {
        var r = random.nextFloat() * entries.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in entries) {
            r -= weight
            if (r < 0f) return value
        }
        return entries.last().second
    }

    fun next(): T = pick()
    fun pickOrNull(): T? = if (entries.isEmpty()) null else pick()
}
