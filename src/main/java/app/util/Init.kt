/*
 * ensureInit: fails unless the app's system context has been initialized (YoApplication does it
 * at start), which the server tasks need before they run.
 */
package app.util

import app.context.RsSystemContext

fun ensureInit() {
    RsSystemContext.requireInstance
}
