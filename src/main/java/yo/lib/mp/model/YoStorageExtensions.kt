/*
 * Exposes the shared landscapeStorageAccess as LandscapeStorage on any YoStorage receiver; the
 * cast throws ClassCastException if it holds another type.
 */
package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

fun YoStorage.getLandscapeStorage() : LandscapeStorage {
    return YoStorage.landscapeStorageAccess as LandscapeStorage
}
