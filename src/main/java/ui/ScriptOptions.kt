/*
 * The state of a screen's load or post: idle, in progress, failed or done.
 */
package ui

enum class ScriptOptions { DEFAULT, PROGRESS, ERROR, SUCCESS }
