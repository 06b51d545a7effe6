/*
 * Lets code in the village package name app.village.actor.VillageLandscape without its full
 * package.
 */
package village

typealias VillageLandscape = app.village.actor.VillageLandscape
