/*
 * Gives the graphics package the scalar fade and wave helpers.
 */
package graphics

typealias XMath = geom.MathConstants
