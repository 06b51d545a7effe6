/*
 * WaveUtil is another name for geom.MathConstants, the same type MathUtil names.
 */
package app.graphics

typealias WaveUtil = geom.MathConstants
