/*
 * The image sources a window can pick a picture from.
 */
package app.window2

object WindowImagePicker {
    enum class ImageSource { Camera, Gallery }
}
