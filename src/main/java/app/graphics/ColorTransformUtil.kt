/*
 * Lets app.graphics code call graphics.ColorTransforms by the name ColorTransformUtil, with
 * nothing added.
 */
package app.graphics

typealias ColorTransformUtil = graphics.ColorTransforms
