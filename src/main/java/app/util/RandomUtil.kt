/*
 * RandomUtil is random.RandomSource, so it is interchangeable with RandomPicker.
 */
package app.util

typealias RandomUtil = random.RandomSource
