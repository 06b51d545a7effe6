/*
 * Gives the geom package the ground-plane vector with x and z.
 */
package geom

typealias Vector2 = geometry.Vector2
