/*
 * The app's debug switch: extra logging when on; off unless a developer build or a test turns it on.
 */
package support

object Clock {
    @JvmField
    var isDebug = false
}
