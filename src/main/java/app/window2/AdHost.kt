/*
 * Where a window's ads are shown.
 */
package app.window2

interface AdHost
