/*
 * Names navigation.Directions from this package; both names denote the same type.
 */
package app.compass

typealias Directions = navigation.Directions
