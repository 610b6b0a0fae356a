/*
 * Queues a command on a script: the form some scenes write it in.
 */
package app.script

import command.Command

fun Script.addCommandTo(command: Command) = addCommand(command)
