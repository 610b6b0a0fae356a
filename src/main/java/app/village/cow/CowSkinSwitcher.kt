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
        return getCow().getGrazing() && (getCow().isEnabledByContext() || MpLogger.rd)
    }

    fun setSkinActive(active: Boolean) {
        if (skinActive == active) return

        skinActive = active
        if (active) {
            // Sets are compared by identity, so only the exact Cow.getBodySkins() instance counts
            // as already applied.
            if (getSkins() !== Cow.getBodySkins()) {
                setSkins(Cow.getBodySkins())
                if (running) {
                    val command = SingleAnimationCommand(2, Cow.getFlyEndTrack())
                    command.setStartDelay(0.0f)
                    addCommand(command)
                }
            }
        } else {
            // Fly tracks are applied only when the body skins are current and the cow is ready for
            // them. Otherwise deactivating only records the flag.
            if (getSkins() === Cow.getBodySkins() && isSkatingReady()) {
                setSkins(Cow.getFlyTracks())
                if (running) {
                    val command = SingleAnimationCommand(2, Cow.getFlyStartTrack())
                    command.setStartDelay(0.0f)
                    addCommand(command)
                }
            }
        }
    }

    fun refreshSkin() {
        val targetSkins = if (isSkatingReady() && !skinActive) {
            Cow.getFlyTracks()
        } else {
            Cow.getBodySkins()
        }
        if (getSkins() !== targetSkins) {
            setSkins(targetSkins)
            // The body is refreshed only when the skin set actually changed.
            getBody().refresh()
        }
    }

    override fun onStart() {
        refreshSkin()
    }
}
