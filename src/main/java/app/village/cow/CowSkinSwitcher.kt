/*
 * Switches a grazing cattle's skin set between the Cow body skins and the fly tracks.
 * setSkinActive changes the set only on a real state change and, while the script is running,
 * queues a track-2 fly-end or fly-start animation with no delay. refreshSkin applies the set
 * matching the current state without any animation.
 */
package app.village.cow

import app.cattle.graze.ScriptCattleTail
import arena.command.SingleAnimationCommand
import rs.core.MpLogger

class CowSkinSwitcher : ScriptCattleTail() {
    private var skinActive = false

    fun getCow(): Cow {
        return getCattle() as Cow
    }

    fun isSkatingReady(): Boolean {
        // Requires grazing plus either context enablement or the MpLogger.rd flag.
        return getCow().grazing && (getCow().isEnabledByContext() || MpLogger.rd)
    }

    fun setSkinActive(active: Boolean) {
        if (skinActive == active) return

        skinActive = active
        if (active) {
            // Sets are compared by identity, so only the exact Cow.tailTracks instance counts
            // as already applied.
            if (getSkins() !== Cow.tailTracks) {
                setSkins(Cow.tailTracks)
                if (running) {
                    val command = SingleAnimationCommand(2, Cow.flyEndTrack)
                    command.startDelay = 0.0f
                    addCommand(command)
                }
            }
        } else {
            // Fly tracks are applied only when the body skins are current and the cow is ready for
            // them. Otherwise deactivating only records the flag.
            if (getSkins() === Cow.tailTracks && isSkatingReady()) {
                setSkins(Cow.flyTracks)
                if (running) {
                    val command = SingleAnimationCommand(2, Cow.flyStartTrack)
                    command.startDelay = 0.0f
                    addCommand(command)
                }
            }
        }
    }

    fun refreshSkin() {
        val targetSkins = if (isSkatingReady() && !skinActive) {
            Cow.flyTracks
        } else {
            Cow.tailTracks
        }
        if (getSkins() !== targetSkins) {
            setSkins(targetSkins)
            // The body is refreshed only when the skin set actually changed.
            stopChildren()
        }
    }

    override fun onStart() {
        refreshSkin()
    }
}
