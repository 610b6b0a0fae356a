/*
 * Plays an abduction scene with lift and fade animations. startScene adds two WildCatTrack
 * children: a random Cow body skin after a delay of 3, then the default skin after 4 with a
 * timeout of 4000.
 */
package app.village.cow

import sound.SoundNames
import app.scene.CatScript
import app.track.WildCatTrack

class CowUfoAbduction : CatScript("cowUfoAbduction") {

    init {
        setLiftAnimation("scene/abduction/lift")
        setFadeAnimation("scene/abduction/fade")
    }

    override fun startScene() {
        val firstTrack = WildCatTrack(SoundNames.pick(Cow.bodySkins))
        firstTrack.setDelay(3f)
        addChild(firstTrack)
        val secondTrack = WildCatTrack(Cow.defaultSkin)
        secondTrack.setDelay(4f)
        secondTrack.setTimeout(4000L)
        addChild(secondTrack)
    }

    companion object {
    }
}
