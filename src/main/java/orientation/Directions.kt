/*
 * Makes navigation.Directions, where 1 is -x and 2 is +x, usable as orientation.Directions.
 */
package orientation

typealias Directions = navigation.Directions
