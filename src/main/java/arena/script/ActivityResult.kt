/*
 * A script's answer to an activity request: take it, refuse it, or leave it to the next script.
 */
package arena.script

enum class ActivityResult {
    ACCEPT,
    REJECT,
    PASS
}
