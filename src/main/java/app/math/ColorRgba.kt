/*
 * ColorRgba is geom.Vector4 itself, so any Vector4 passes as one.
 */
package app.math

typealias ColorRgba = geom.Vector4
