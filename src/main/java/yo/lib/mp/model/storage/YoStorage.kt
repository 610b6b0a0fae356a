/*
 * The app's storage roots; landscapeStorageAccess is set when the model loads.
 */
package yo.lib.mp.model.storage

object YoStorage {
    var landscapeStorageAccess: Any? = null
}
