/*
 * RandomPicker names random.RandomSource, the same type RandomUtil names.
 */
package app.random

typealias RandomPicker = random.RandomSource
