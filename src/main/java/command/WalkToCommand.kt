/*
 * The walk to a point on the ground (world x, z) under the name its callers give it: it is
 * app.action.MoveToAction.
 */
package command

typealias WalkToCommand = app.action.MoveToAction
