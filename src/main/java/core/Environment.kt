/*
 * Gives the core package the seeded environment random and its seed.
 */
package core

typealias Environment = platform.Environment
