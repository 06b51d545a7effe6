/*
 * app.messenger.Messenger is messaging.Messenger, the type of the village model's messenger.
 */
package app.messenger

typealias Messenger = messaging.Messenger
