/*
 * Gives the common package the host-wide switches and playback speed.
 */
package common

typealias GlobalSettings = settings.GlobalSettings
