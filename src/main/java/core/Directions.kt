/*
 * Gives the core package the facing helpers, 1 for -x, 2 for +x.
 */
package core

typealias Directions = navigation.Directions
