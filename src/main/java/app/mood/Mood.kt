/*
 * app.mood.Mood is behavior.Mood itself, so values pass freely between both names.
 */
package app.mood

typealias Mood = behavior.Mood
