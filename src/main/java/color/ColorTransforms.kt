/*
 * Gives the color package the FloatArray(8) colour transform helpers.
 */
package color

typealias ColorTransforms = graphics.ColorTransforms
