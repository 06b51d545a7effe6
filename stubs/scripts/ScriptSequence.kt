// Plain stand-in for the landscape engine: another package name of the script sequence.
package scripts

typealias ScriptSequence = script.ScriptSequence
