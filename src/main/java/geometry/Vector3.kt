/*
 * Gives the geometry package the three-component vector over one array.
 */
package geometry

typealias Vector3 = geom.Vector3
