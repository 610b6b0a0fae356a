/*
 * Runs a summer fishing routine for the grandpa character. On entering, it sets walk animations,
 * loads sounds, walks him to point 18 and starts casting. Each update then queues one random
 * action (idle, sleep, failed catch or successful catch) until 120 seconds pass and he walks home.
 * Nested command classes each drive one Spine animation and turn its user events into sounds,
 * sharing the scene's loaded Sound objects and fields such as caughtItem and goldFishCaught.
 * Progress is published as "fishing", "fishing_sleep" and "fishing_success" events on the event
 * bus, which the scene removes again when they end or on exit.
 */
package grandpa

import arena.command.ScriptCommand
import arena.command.SingleAnimationCommand
import actor.FloatValue
import animation.AnimationSet
import cat.script.PlayerInteraction
import color.ColorPoint
import math.MathConstants
import command.Command
import command.WaitTaskCommand
import config.Config
import easing.Easing
import geom.ColorPoint as Color
import geom.Vector2
import rs.core.MpLogger
import arena.script.ArenaActor
import arena.script.EventBus
import arena.script.ScriptArenaActor
import sound.Sound
import actions.FinishAction as GoToPointCommand
import actions.IdleAction
import village.EnterHomeCommand
import village.human.HomeAnimations
import walk.WalkCommand
import kotlin.random.Random

/**
 * Acts both as the scene script and as an event-bus listener; onAttach and onDetach pair the
 * subscription, so events arrive only while the scene is attached.
 */
class GrandpaFishingScene : GrandpaBase("grandpa_fishing"), EventBus.EventListener<EventBus.Event> {

    companion object {
        private val GARBAGE_NAME = "garbage"
        private val throwableItems = listOf("banka", "boot", "cola")
        private val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
        /**
         * Seconds of elapsed scene time after which onUpdate stops choosing actions and calls
         * goHome.
         */
        private val TIME_LIMIT = 120f
        /**
         * These three offsets are added to the home actor's XZ world position to place the
         * greeting sprite for "start", "greeting" and "appear".
         */
        private val startPosition = Vector2(180f, 100f)
        private val greetingPosition = Vector2(300f, 0f)
        private val appearPosition = Vector2(200f, 50f)
    }

    private lateinit var soundDrinkingCola: Sound
    private lateinit var soundCan: Sound
    private lateinit var soundFloat: Sound
    private lateinit var soundFishBucket: Sound
    /**
     * The value "goldenFish" makes onEnter skip the walk-in and open with a success animation that
     * forces one gold fish.
     */
    var fishType: String? = null
    /**
     * Set by the first forced gold fish, so later success animations in the same scene fall back
     * to a random pick.
     */
    private var goldFishCaught = false
    /**
     * Once a player interaction arrives, every later sleeping update keeps sleeping instead of
     * having a chance to wake.
     */
    private var interacted = false
    var introRequested = false
    /**
     * Set by playIntro; it stops onUpdate from starting the intro a second time.
     */
    private var introPlayed = false
    /**
     * Written when each success animation starts and read on every tick to decide whether the gold
     * glow runs.
     */
    private var caughtItem = ""

    override fun onAttach() {
        getEventBus().subscribe("interaction_request", this)
    }

    override fun onDetach() {
        getEventBus().unsubscribe(this)
    }

    /**
     * The scene is offered in every season except winter.
     */
    override fun isAvailable(): Boolean {
        return landscapeView.getContext().getModel().season != "winter"
    }

    override fun onEnter() {
        grandpa.setAnimationSet(AnimationSet("fishing/summer").also { set ->
            set.setMoveAnimation("fishing/summer/walk")
            // Speeds scale with the animation base's scale; for example, scale 0.5 gives 9.6 for
            // walking and 6.15 for slow movement.
            set.setSpeed(FloatValue(grandpa.getScale() * 19.2f))
            set.setSlowSpeed(FloatValue(grandpa.getScale() * 12.3f))
        })
        grandpa.setHomeAnimations(HomeAnimations("fishing/summer/home_out", "fishing/summer/home_in"))
        soundFloat = arena.soundManager.getSound("village/float.ogg").also { it.load() }
        soundFishBucket = arena.soundManager.getSound("village/fish_bucket.ogg").also { it.load() }
        soundDrinkingCola = arena.soundManager.getSound("village/drinking_cola.ogg").also { it.load() }
        soundCan = arena.soundManager.getSound("village/can.ogg").also { it.load() }

        // The busy flag stays set for the whole session; goHome clears it.
        grandpa.setBusy(true)
        grandpa.setDirection(2)

        getEventBus().post(EventBus.Event("fishing", enabled = true))
        // A fresh visit queues idle, prepare and walk scripts and then a running, exact walk to
        // point 18. A phase-1 visit or a golden-fish visit uses moveToPoint(18) instead.
        if (!hasActionFlag(1) && fishType != "goldenFish") {
            addCommand(IdleAction())
            addCommand(PrepareAction())
            addScript(WalkCommand())
            addCommand(GoToPointCommand(18).also { it.setRunning(true); it.setExact(true) })
        } else {
            placeAtNode(18)
        }

        if (introRequested) {
            playIntro()
        }
        // A golden-fish visit opens with a catch. Otherwise only a visit without phase 1 casts, so
        // a returning visit starts with neither animation.
        if (fishType == "goldenFish") {
            addCommand(FishingSuccessAnimation())
        } else if (!hasActionFlag(1)) {
            addCommand(StartFishingAnimation())
        }
    }

    /**
     * Waits on the character sprite's load task before the greetings, which then play in this
     * fixed order: appear, greeting, start, talk, fright.
     */
    private fun playIntro() {
        introPlayed = true
        addCommand(WaitTaskCommand(getCharacterSprite().createLoadTask()))
        addCommand(GreetingAnimation("appear"))

        addCommand(GreetingAnimation("greeting"))
        addCommand(GreetingAnimation("start"))
        addCommand(GreetingAnimation("talk"))
        addCommand(GreetingAnimation("fright"))
    }

    /**
     * Queues the finish animation, then a callback that sets phase 1 once the queue reaches it, so
     * the next onEnter skips the cast. The busy flag, by contrast, is cleared at once rather than
     * queued.
     */
    private fun goHome() {
        addCommand(StopFishingAnimation())
        addCallback {
            actionMask = 1
        }
        grandpa.setBusy(false)
        addCommand(GoToPointCommand(2))
        addCommand(IdleAction())
        addCommand(EnterHomeCommand())
        finishScene()
    }

    /** Asked to wind up (he is spent), he goes home as at the time limit, unless on his way already. */
    override fun requestExit(): Boolean {
        if (getEventBus().has("fishing")) {
            getEventBus().remove("fishing")
            goHome()
        }
        return true
    }

    /**
     * Each branch returns, so chance compounds down the chain (leaving aside sleep and intro):
     * idle 0.5, sleep 0.5·0.1 = 0.05, fail 0.5·0.9·0.2 = 0.09 (of which cola 0.027), and success
     * 0.5·0.9·0.8 = 0.36.
     */
    override fun onUpdate() {

        // The time limit is checked first, so it ends the session even while he is asleep.
        if (elapsedSeconds > TIME_LIMIT) {
            getEventBus().remove("fishing")
            goHome()
            return
        } else if (getEventBus().has("fishing_sleep")) {
            // A sleeping grandpa keeps sleeping 80% of the time, or always after an interaction.
            // Otherwise he wakes through finishSleep and falls through to the normal choice in the
            // same update.
            if (interacted || Random.nextFloat() < 0.8f) {
                addCommand(SleepAnimation())
                return
            } else {
                finishSleep()
            }
        }
        // The intro plays at most once, with a 5% chance per update, or on the first update when
        // MpLogger.rd is true.
        if (!introPlayed && (Random.nextFloat() < 0.05f || MpLogger.rd)) {
            playIntro()
            return
        }
        if (Random.nextFloat() < 0.5f) {
            addPlay("fishing/summer/idle")
            return
        }
        if (Random.nextFloat() < 0.1f) {
            startSleep()
            return
        }

        if (Random.nextFloat() < 0.2f) {
            if (Random.nextFloat() < 0.3f) {
                addCommand(FishingFailAnimation("fishing/summer/fail_cola"))
            } else {
                addCommand(FishingFailAnimation("fishing/summer/fail"))
            }
            return
        }

        addCommand(FishingSuccessAnimation())
    }

    /**
     * Blends for 0.9 s into the cast and from finish into walk_normal; the fail animation cuts in
     * with no blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float = when {
        next == "fishing/summer/start" -> 0.9f
        cur == "fishing/summer/finish" && next == "walk_normal" -> 0.9f
        next == "fishing/summer/fail" -> 0.0f
        else -> super.getTransitionTime(cur, next)
    }

    /**
     * Blanks the fish and glare attachments and their slot colors, then lights the whole skeleton
     * with the "ground" light at the arena actor's distance before the base draw.
     */
    override fun onDraw(c: Command) {
        getSpineObject().setAttachment("fish", "")
        getSpineObject().setSlotColorTransform(
            "fish", floatArrayOf(1f, 1f, 1f, -1f, 0f, 0f, 0f, 0f)
        )
        getSpineObject().setAttachment("glare", "")
        getSpineObject().setAttachment("glare_in_bucket", "")
        getSpineObject().setSlotColorTransform("glare", ColorPoint.create(0f), true)
        getSpineObject().setSlotColorTransform("glare_in_bucket", ColorPoint.create(0f))
        val colorTransform = getSpineObject().requestColorTransform()

        landscapeView.getContext().computeColorTransform(colorTransform, arenaActor.getDistanceMeters(), "ground")
        getSpineObject().applyColorTransform()

        super.onDraw(c)
    }

    /**
     * Only interaction_request events from a PlayerInteraction are answered. A null sender throws
     * through checkNotNull, and the reply is posted only while fishing_sleep is present; it carries
     * this scene and 1.
     */
    override fun onEvent(event: EventBus.Event) {
        if (event.name == "interaction_request") {
            val sender = checkNotNull(event.sender)
            if (sender is PlayerInteraction) {
                interacted = true
                if (getEventBus().has("fishing_sleep")) {
                    getEventBus().post(EventBus.Event("interaction_response", this, 1))
                }
            }
        }
    }

    /**
     * The posted fishing_sleep state is what onUpdate tests to keep queuing SleepAnimation.
     */
    private fun startSleep() {
        getEventBus().post(EventBus.Event("fishing_sleep", enabled = true))
        addPlayBlended("fishing/summer/sleep/start")
    }
    /**
     * Removing the event ends the sleep loop in onUpdate and lets interaction checks fail again.
     */
    private fun finishSleep() {
        getEventBus().remove("fishing_sleep")
        addPlayBlended("fishing/summer/sleep/finish")
    }
    // The grandpa's own skeleton keeps the mermaid animations in a separate folder
    private fun resolveAnimationName(baseAnim: String, actor: ArenaActor) = actor.name.let {
        // For example, "talk" becomes "fishing/summer/mermaid/talk" for a sprite named "grandpa"
        // and stays "talk" for any other.
        if (it == "grandpa") {
            "fishing/summer/mermaid/$baseAnim"
        } else {
            baseAnim
        }
    }
    /**
     * Re-read from the home actor on every call rather than cached.
     */
    private fun getCharacterSprite() = grandpa.getMermaid()

    /**
     * Returns false for every base animation name.
     */
    override fun canPlayWalkAnim(baseAnim: String): Boolean = false
    /**
     * Clears both bus events and the home actor's skeleton and disposes three of the sounds. The
     * greeting sprite is detached only when isSpawnLocked is set and the sprite is still attached.
     */
    override fun onExit() {
        grandpa.setWalkAnimation("walk")
        grandpa.setHeadPose(null)
        getEventBus().remove("fishing")
        val homeActor = grandpa
        homeActor.skeleton = null
        soundDrinkingCola.dispose()
        soundFishBucket.dispose()
        soundCan.dispose()
        if (arenaActor.spawnLocked && getCharacterSprite().isAttached()) {
            getCharacterSprite().detach()
        }
        getEventBus().remove("fishing_sleep")
    }

    /**
     * Shows a thrown item in the GARBAGE_NAME slot for the length of a failed catch: always "cola"
     * for the cola variant, otherwise a random pick from throwableItems.
     */
    private inner class FishingFailAnimation(private val animationName: String) : SingleAnimationCommand(animationName) {
        override val name get() = fishingFail
        private val fishingFail = "fishingFail"

        override fun onStart() {
            super.onStart()
            val throwItem = if (animationName == "fishing/summer/fail_cola") {
                "cola"
            } else {
                throwableItems.random()
            }
            getSpineObject().setAttachment(GARBAGE_NAME, throwItem)
            // Sounds are hooked only when a track entry exists. "ground_touch" plays the can sound
            // only for "banka" or "cola", so a boot lands silently.
            currentEntry?.let {
                it.setListener { _, type, _, eventName ->
                    // 5: Spine user event
                    if (type == 5) {
                        val soundWrapper = arena.soundManager
                        when (eventName) {
                            "drinking_cola" -> gameContext.playSound(soundDrinkingCola, volume = 2f)
                            "splash" -> gameContext.playSound(soundWrapper.getSound("village/splash_easy"), volume = 1f)
                            "float" -> gameContext.playSound(soundFloat, volume = 2f)
                            "throw" -> gameContext.playSound(soundWrapper.getSound("village/eeh.ogg"), volume = 1f)
                            "ground_touch" -> if (throwItem == "banka" || throwItem == "cola") {
                                gameContext.playSound(soundCan, volume = 1f)
                            }
                            "water_catch" -> gameContext.playSound(soundFloat, volume = 2f)
                        }
                    }
                }
            }
        }

        /**
         * Empties the garbage slot so the item does not linger after the animation.
         */
        override fun onComplete() {
            super.onComplete()
            getSpineObject().setAttachment(GARBAGE_NAME, "")
        }
    }

    /**
     * Plays one successful catch: it picks the caught item, attaches it to the fish slot and, for
     * a gold fish, animates its glow every tick.
     */
    private inner class FishingSuccessAnimation : ScriptCommand() {
        override val name get() = fishingSuccess
        private val fishingSuccess = "fishingSuccess"


        override fun onFinish() {
            getEventBus().remove("fishing_success")
        }

        override fun onStart() {
            // fishing_success stays posted for the command's lifetime; onFinish removes it.
            getEventBus().post(EventBus.Event("fishing_success", enabled = true))
            val entry = spine.startAnimation(0, "fishing/summer/success", false)
            // A random pick gives a gold fish one time in four, even without the golden-fish
            // setting.
            caughtItem = fishTypes.random()

            val wrapper = arena.soundManager
            val bubblesHandler = wrapper.getSound("village/fish_twitch_loop.ogg")

            bubblesHandler.load()
            entry.setListener { _, type, _, name ->
                // 5: Spine user event
                if (type == 5) {
                    when (name) {
                        "bucket" -> gameContext.playSound(soundFishBucket, volume = 4f)
                        "snd" -> gameContext.playSound(bubblesHandler, volume = 2f)
                        "float" -> gameContext.playSound(soundFloat, volume = 2f)
                        "water_catch" -> gameContext.playSound(soundFloat, volume = 2f)
                    }
                }
            }

            // Happens only once per scene instance; the track is seeked to 110/30 ≈ 3.67 s so that
            // the catch starts partway in.
            if (fishType == "goldenFish" && !goldFishCaught) {
                caughtItem = "gold_fish"
                goldFishCaught = true
                entry.setTrackTime(110 / 30f)
            }

            getSpineObject().setAttachment("fish", caughtItem)
            getSpineObject().setSlotColorTransform(
                "fish", floatArrayOf(1f, 1f, 1f, -1f, 0f, 0f, 0f, 0f)
            )
            // Only the gold fish gets the glare attachment on both the rod and bucket slots; any
            // other item clears them.
            if (caughtItem == "gold_fish") {
                getSpineObject().setAttachment("glare", "fx_0003_glare_1")
                getSpineObject().setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                getSpineObject().setAttachment("glare", "")
                getSpineObject().setAttachment("glare_in_bucket", "")
            }
        }

        /**
         * Before fishCap (229/30 ≈ 7.63 s), the fish slot pulses and the glare shows at 75% of its
         * alpha. After that, the fish slot is reset, the bucket fish takes the pulsing color, and
         * the bucket glare fades through Easing.fadeOut.
         */
        override fun update(dt: Float) {
            if (caughtItem == "gold_fish") {
                // Moment the golden fish lands in the bucket
                val fishCap : Float = 229 / 30f
                val entry = checkNotNull(spine.getTrack(0))
                val phase = elapsedSeconds
                // This oscillating value multiplies both the fish alpha and the ground glow below.
                val scale = MathConstants.wave(phase, 60f, 0.5f)
                val slotColor = ColorPoint.copy(getSpineObject().requestColorTransform())
                landscapeView.getContext().computeColorTransform(slotColor, spine.getDistanceMeters(), "light")
                val fishColor = ColorPoint.tint(slotColor, Color(1f, 1f, 1f, scale))
                val trackTime = entry.getTrackTime()
                if (trackTime < fishCap) {
                    val glareColor = ColorPoint.tint(fishColor, Color(1f, 1f, 1f, 0.75f))
                    getSpineObject().setSlotColorTransform("fish", fishColor, true)
                    getSpineObject().setSlotColorTransform("glare", glareColor, true)
                    getSpineObject().setSlotColorTransform("glare_in_bucket", ColorPoint.create(0f))
                    getSpineObject().setSlotColorTransform("fish_in_bucket", ColorPoint.create(-1f))
                } else {
                    val fade = Easing.fadeOut(trackTime, entry.getTrackDuration(), fishCap)
                    val glareColor = ColorPoint.tint(fishColor, Color(1f, 1f, 1f, fade * 0.75f))
                    getSpineObject().setSlotColorTransform(
                        "fish", floatArrayOf(1f, 1f, 1f, -1f, 0f, 0f, 0f, 0f)
                    )
                    getSpineObject().setSlotColorTransform("fish_in_bucket", fishColor, true)
                    getSpineObject().setSlotColorTransform("glare", ColorPoint.create(0f))
                    getSpineObject().setSlotColorTransform("glare_in_bucket", glareColor, true)
                }
                // Skipped in low-graphics mode. Strength ramps between 192/30 ≈ 6.4 s and 449/30 ≈
                // 14.97 s of track time, and RGB is added scaled by alpha: when scale·glowStrength
                // is 1, alpha 0.5 adds 0.5, 0.45 and 0.15.
                if (!Config.lowGraphics) {
                    // Golden glow added on top of the ground light
                    val glowStrength = Easing.fadeIn(192 / 30f, 449 / 30f, trackTime)
                    val groundColor = getSpineObject().requestColorTransform()
                    val glow = Color(1f, 0.9f, 0.3f, scale * glowStrength * 0.5f)
                    landscapeView.getContext().computeColorTransform(groundColor, spine.getDistanceMeters(), "ground")
                    groundColor[0] += glow.toArray()[0] * glow.toArray()[3]
                    groundColor[1] += glow.toArray()[1] * glow.toArray()[3]
                    groundColor[2] += glow.toArray()[2] * glow.toArray()[3]
                    getSpineObject().applyColorTransform()
                }
            }

            // Track 0 advances on every tick, whether or not the catch is a gold fish.
            waitForTrackEnd(0, dt)
        }

    }

    /**
     * Sets phase 2 and registers the float-sound listener on the cast's track entry as the cast
     * starts.
     */
    private inner class StartFishingAnimation : SingleAnimationCommand("fishing/summer/start") {
        override val name get() = startFishing
        private val startFishing = "startFishing"

        override fun onStart() {
            actionMask = 2

            currentEntry?.let {
                it.setListener { _, type, _, name ->
                    // 5: Spine user event
                    if (type == 5 && name == "float") {
                        gameContext.playSound(soundFloat, volume = 2f)
                    }
                }
            }
            super.onStart()
        }
    }

    /**
     * Sets phase 2 before the finish animation plays; goHome's callback later replaces it with
     * phase 1.
     */
    private inner class StopFishingAnimation : SingleAnimationCommand("fishing/summer/finish") {
        override val name get() = stopFishing
        private val stopFishing = "stopFishing"

        override fun onStart() {
            actionMask = 2
            super.onStart()
        }
    }

    /**
     * The command's own animation name is resolved against the home actor, while onStart resolves
     * it against the character sprite. "talk" and "fright" keep the sprite's previous position.
     */
    private inner class GreetingAnimation(anim : String) : SingleAnimationCommand(resolveAnimationName(anim, grandpa)) {
        private val baseName = anim

        /**
         * Track 0 of the sprite is cleared after each greeting only when isSpawnLocked is set.
         */
        override fun onFinish() {
            if (spine.spawnLocked) {
                getCharacterSprite().clearTrack(0)
            }
        }

        override fun onStart() {
            if (!getCharacterSprite().isAttached()) {
                getCharacterSprite().attach()
            }
            when (baseName) {
                "appear" -> getCharacterSprite().setWorldPositionXZ(grandpa.getWorldPositionXZ().add(appearPosition))
                "start" -> getCharacterSprite().setWorldPositionXZ(grandpa.getWorldPositionXZ().add(startPosition))
                "greeting" -> getCharacterSprite().setWorldPositionXZ(grandpa.getWorldPositionXZ().add(greetingPosition))
            }
            getCharacterSprite().setAnimation(resolveAnimationName(baseName, getCharacterSprite())).also {
                it.setListener { state, type, entry, name ->
                    // 5: Spine user event
                    if (type == 5) {
                        val soundWrapper = arena.soundManager
                        when (name) {
                            "bubbles" -> gameContext.playSound(soundWrapper.getSound("village/bubbles_short"), volume = 1f)
                            "float" -> gameContext.playSound(soundFloat, volume = 2f)
                            "splash" -> gameContext.playSound(soundWrapper.getSound("village/splash_easy"), volume = 1f)
                        }
                    }
                }
            }
        }
    }

    /**
     * onUpdate queues one of these per update while fishing_sleep is present, and each start plays
     * the snore again.
     */
    private inner class SleepAnimation: SingleAnimationCommand("fishing/summer/sleep/default") {
        override val name: String
            get() = sleepDefault

        override fun onStart() {
            gameContext.playSound("snore.ogg", volume = 2f)
            super.onStart()
        }
        private val sleepDefault = "fishing/summer/sleep/default"
    }
}
