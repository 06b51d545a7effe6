/*
 * Gives the character package behavior.Mood under the same name.
 */
package character

typealias Mood = behavior.Mood
