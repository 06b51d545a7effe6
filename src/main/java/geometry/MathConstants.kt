/*
 * Gives the geometry package the clamp, fade, pulse and wave helpers.
 */
package geometry

typealias MathConstants = geom.MathConstants
