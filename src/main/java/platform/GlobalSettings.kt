/*
 * Exposes settings.GlobalSettings, the host switches and playback speed, beside Environment in the
 * platform package.
 */
package platform

typealias GlobalSettings = settings.GlobalSettings
