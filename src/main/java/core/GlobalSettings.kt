/*
 * Gives the core package the host-wide switches and playback speed.
 */
package core

typealias GlobalSettings = settings.GlobalSettings
