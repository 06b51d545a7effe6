/*
 * Gives the chance package the RandomSource picks under the name IntRandom.
 */
package chance

typealias IntRandom = random.RandomSource
