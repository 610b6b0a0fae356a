/*
 * How a landscape is shown; DEFAULT is the full scene.
 */
package settings

enum class ViewMode {
    DEFAULT
}
