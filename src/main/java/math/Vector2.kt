/*
 * Gives the math package the ground-plane vector under the same name.
 */
package math

typealias Vector2 = geometry.Vector2
