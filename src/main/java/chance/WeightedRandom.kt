/*
 * Gives the chance package util's weighted picker as WeightedRandom.
 */
package chance

typealias WeightedRandom<T> = util.WeightedRandom<T>
