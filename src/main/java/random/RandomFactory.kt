/*
 * Names RandomSource RandomFactory too; its companion's create(seed) gives a source with its own
 * seed.
 */
package random

typealias RandomFactory = random.RandomSource
