/*
 * RandomSource under the name ArrayPicks, for its pick and randomElement over arrays.
 */
package selection

typealias ArrayPicks = random.RandomSource
