/*
 * util.WeightedRandom under the selection package, keeping its type parameter for the picked
 * values.
 */
package selection

typealias WeightedRandom<T> = util.WeightedRandom<T>
