/*
 * Both vector types, from their two packages, named from one package; no new types.
 */
package app.geom

typealias Vector2 = geometry.Vector2
typealias Vector3 = geom.Vector3
