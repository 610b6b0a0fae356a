/*
 * How the app runs: in a UI test (the window then leaves landscape syncing to the test) or as a
 * layout preview.
 */
package platform

object Platform {
    var isTestMode = false
    var isPreviewMode = false
}
