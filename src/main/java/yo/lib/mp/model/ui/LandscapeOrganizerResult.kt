/*
 * What the landscape organizer answers: its result code (14 surprise, 15 settings, 16 store,
 * 17-19 an edit page), the landscape picked (null = none), the landscape it was opened for, the
 * geo binding chosen, the surprise to play, and whether the landscape was modified, unlocked or
 * created there.
 */
package yo.lib.mp.model.ui

class LandscapeOrganizerResult(
    val resultCode: Int,
    val selectedLandscapeId: String? = null,
    val landscapeId: String? = null,
    val geoLandscapeBinding: String? = null,
    val surpriseId: String = "",
    val isLandscapeModified: Boolean = false,
    val isLandscapeUnlocked: Boolean = false,
    val isLandscapeCreated: Boolean = false,
)
