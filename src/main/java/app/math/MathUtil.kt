/*
 * MathUtil is another name for geom.MathConstants, the same type WaveUtil names.
 */
package app.math

typealias MathUtil = geom.MathConstants
