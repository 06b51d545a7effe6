/*
 * app.settings.GlobalSettings is settings.GlobalSettings, under the same simple name.
 */
package app.settings

typealias GlobalSettings = settings.GlobalSettings
