// Plain stand-in for the landscape engine: another package name of the script framework.
package scripting

typealias Script = script.Script
typealias DelayScript = script.DelayScript
