/*
 * Developer switches: workEnabled lets the app schedule background work (WorkManager).
 */
package flags

object DevFlags {
    var workEnabled = true
}
