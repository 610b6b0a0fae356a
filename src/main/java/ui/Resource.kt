/*
 * The outcome of a load handed to the screen: the data on success, an error message otherwise.
 */
package ui

class Resource private constructor(val isSuccess: Boolean, val data: Any?, val message: String?) {
    companion object {
        fun success(data: Any?) = Resource(true, data, null)

        fun error(message: String?) = Resource(false, null, message)
    }
}
