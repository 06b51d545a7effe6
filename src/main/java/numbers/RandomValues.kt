/*
 * Gives random.RandomSource, the seeded random picks, the name RandomValues in this package.
 */
package numbers

typealias RandomValues = random.RandomSource
