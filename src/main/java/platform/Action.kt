/*
 * A unit of work handed to a thread or a renderer to run later.
 */
package platform

abstract class Action : Runnable
