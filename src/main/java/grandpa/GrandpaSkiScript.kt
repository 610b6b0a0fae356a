/*
 * Drives grandpa skiing across the village in winter. doStart dresses him, places him just
 * offscreen on one side, and queues a MoveSkiAction that carries him until he leaves the bounds.
 * It also starts a chain of ski animations that renews itself. The current animation's frame
 * windows set both the forward speed (getStepSpeed, installed as the character's speed function)
 * and a sideways drift (diagonalViewSpeed2), so he only advances during push or stride frames.
 * onIdle starts another pass in a new direction and switches between road and backyard, while
 * event bus messages slow him near the road until a tractor disappears.
 */
package grandpa

import arena.command.ScriptCommand
import arena.script.EventBus
import chance.RandomGenerator
import command.ExitCommand
import geom.Direction
import app.grandma.GrandmaSkiScene
import landscape.ActorScript
import level.LevelModel
import geom.Vector2
import rs.core.p
import f5.Clock
import app.spine.SpineActor
import util.WeightedRandom
import spot.Spot.SpotKind
import app.spine.ActivityParams

class GrandpaSkiScript : GrandpaBase("grandpa_ski"), EventBus.EventListener<EventBus.Event> {

    /**
     * Counts passes started by onIdle; once it reaches maxSteps, each further pass has an even
     * chance of ending the script.
     */
    private var stepCount = 0

    /**
     * Set by setMode before doStart; "run_through" gives plain clothes, a single road pass and a
     * fixed push animation.
     */
    private var mode: String? = null

    /**
     * True from a "beware_road" event until the tractor disappears; lowers the active ski/walk
     * speed from 4 to 2 before the final halving.
     */
    private var bewareRoad: Boolean = false

    private var animationName = "ski/push2"

    private val animationNames = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    private val maxSteps = 4

    fun setMode(name: String?) {
        mode = name
    }

    private fun placeAt(direction: Int, spot: SpotKind) {
        grandpa.direction = direction
        val location = LevelModel.level(spot)
        grandpa.setLocationId(spot)
        grandpa.worldZ = location.z
        actor.worldX = grandpa.offscreenX(Direction.reverse(direction))

        // Starts offscreen on the side opposite the facing and targets the offscreen edge ahead,
        // so each pass crosses the whole view.
        addCommand(MoveSkiAction(grandpa.offscreenX(direction)))
        applyWalkSpeed()
    }

    private fun applyWalkSpeed() {
        // A quarter of the table speed, signed by direction: ski/push2 with a positive sign gives
        // 0.25 × 12 = 3 on x, with the third component zeroed.
        val div = Direction.sign(direction) * 0.5f * 0.5f
        inertia.velocity.values[2] = 0f
        val velocity = inertia.velocity
        val speed = when (animationName) {
            "ski/walk" -> 4f
            "ski/walk2" -> 8f
            "ski/push2" -> 12f
            else -> 0f
        }
        velocity.values[0] = div * speed
    }

    private fun pickSpot(): SpotKind = WeightedRandom.pick(0.5f to SpotKind.ROAD, 0.5f to SpotKind.BACKYARD)

    private fun pickNextAnimation() {
        animationName = animationNames[random.nextInt(animationNames.size)]
        // In run_through mode the name is fixed to ski/push2 before its batch is queued, so the
        // chain keeps renewing itself with the push animation.
        if (mode == "run_through") {
            animationName = "ski/push2"
        }
        playAnimation(animationName, random.nextInt(2, 5))
    }

    private fun playAnimation(name: String, count: Int) {
        animationName = name
        // Queues count − 1 entries and then one final entry; with count 4 that is entries for i =
        // 0, 1, 2 plus the last, and only the first passes false as the last argument.
        for (i in 0 until (count - 1)) {
            checkNotNull(trackQueue.play(0, ActivityParams(name, false, i > 0))).setListener { _, type, _, eventName ->
                playStepSound(type, eventName)
            }
        }
        checkNotNull(trackQueue.play(0, ActivityParams(name, false, true))).setListener { _, type, _, eventName ->
            playStepSound(type, eventName)
            // Only the final entry chains, so pickNextAnimation runs once per batch and the cycle
            // keeps renewing itself.
            if (type == 3) pickNextAnimation()
        }
    }

    private fun playStepSound(type: Int, eventName: String) {
        // Only type 5 events count as sound cues; event names other than the two ski cues are
        // ignored.
        if (type == 5) {
            val sound = when (eventName) {
                "ski_long" -> "village/ski_long.ogg"
                "ski_short" -> "village/ski_short.ogg"
                else -> null
            }
            if (sound != null) {
                gameContext.playSound(sound, volume = 1f)
            }
        }
    }

    override fun isWinter(): Boolean {
        return !Clock.ignoreActors.value && season == "winter"
    }

    override fun doStart() {
        inertia.setMode(SpineActor.InertiaMode.INERTIA)
        inertia.factor = 0.5f
        // MoveSkiAction reads grandpa's animation speed, so movement comes from getStepSpeed and the current
        // animation frame.
        grandpa.speedFunction = { name, f -> getStepSpeed(name, f) }
        grandpa.clothSkin = if (mode == "run_through") null else "cloth/sport2"
        grandpa.resetAnimation()
        if (mode == "run_through") {
            placeAt(1, SpotKind.ROAD)
            proceed()
        } else {
            var spot: SpotKind = pickSpot()
            var direction: Int = Direction.random()
            val currentScript = voiceController.getCurrentScript()
            // When grandma's ski session is running, grandpa joins at her location and facing
            // instead of a random spot and direction.
            if (currentScript is GrandmaSkiScene.GrandmaSkiSession) {
                spot = voiceController.currentLocationId()
                direction = voiceController.direction
            }
            placeAt(direction, spot)
        }
        eventBus().subscribe("beware_road", this)
        eventBus().subscribe("disappear", this)
        pickNextAnimation()
    }

    override fun onIdle() {
        addDelay(5000)
        // The new direction depends on which side of zero the last pass ended, and the spot
        // alternates between road and backyard each pass.
        val d: Int = if (actor.worldX > 0) 1 else 2
        val spot = if (grandpa.currentLocationId() == SpotKind.ROAD) SpotKind.BACKYARD else SpotKind.ROAD
        placeAt(d, spot)
        stepCount++
        if (stepCount >= maxSteps && RandomGenerator.nextFloat() < 0.5f) {
            addCommand(ExitCommand())
        }
    }

    override fun doFinish() {
        // Clears the location so the character no longer occupies a spot after the script ends.
        grandpa.setLocationId(SpotKind.UNDEF)
        eventBus().unsubscribe(this)
    }

    override val diagonalViewSpeed2: Float
        get() {
            val entry = spineObject.state.getCurrent(0)
            if (entry == null) return 0f
            val name = entry.animationName
            val t = entry.trackTime

            // animation frame ranges, 30 frames per second
            if (name == "ski/walk") {
                // Frames 10–21 at 30 per second are 0.333–0.7 s of track time, where the drift is
                // −1.01; frames 32–43 (1.067–1.433 s) give 0.99, and other frames give −0.01.
                if (t in (10..21).let { it.first / 30f..it.last / 30f }) return -1.01f
                if (t in (32..43).let { it.first / 30f..it.last / 30f }) return 0.99f
                return -0.01f
            } else {
                return super.diagonalViewSpeed2
            }
        }

    private fun getStepSpeed(name: String, length: Float): Float {
        // Throws if track 0 has no entry, so this speed function relies on an animation always
        // playing.
        val entry = checkNotNull(spineObject.state.getCurrent(0))
        val time = entry.trackTime

        // animation frame ranges, 30 frames per second
        var speed = when (name) {
            "ski/walk" ->
                if (time in (10..21).let { it.first / 30f..it.last / 30f } ||
                    time in (32..46).let { it.first / 30f..it.last / 30f }) {
                    if (bewareRoad) 2f else 4f
                } else 0f
            "ski/walk2" ->
                if (time in (4..14).let { it.first / 30f..it.last / 30f } ||
                    time in (33..44).let { it.first / 30f..it.last / 30f }) {
                    8f
                } else 0f
            "ski/push2" ->
                if (time in (4..13).let { it.first / 30f..it.last / 30f } ||
                    time in (48..60).let { it.first / 30f..it.last / 30f }
                ) 12f else 0f
            else -> Float.NaN
        }
        speed *= 0.5f

        return speed
    }

    override fun onEvent(event: EventBus.Event) {
        if (isDebugLogging) {
            p("===" + actor.name + ".onEvent(" + event.name + ")")
        }
        if (event.name == "beware_road") {
            bewareRoad = true
            // Removing the current entry's listener keeps the older batch from calling
            // pickNextAnimation; the new four-loop ski/walk batch restarts the chain when it ends.
            val task = grandpa.getTrack(0)
            if (task != null) {
                task.removeListener()
            }
            playAnimation("ski/walk", 4)
        } else if (event.name == "disappear") {
            // Throws if the event has no source; only the tractor's disappearance lifts the road
            // caution.
            if ((checkNotNull(event.sender) as ActorScript).actor.name == "tractor") {
                bewareRoad = false
            }
        }
    }

    /**
     * Moves the skier each frame until he is out of bounds; targetX appears only in the command's
     * name.
     */
    inner class MoveSkiAction(private val targetX: Float) : ScriptCommand() {

        override val name: String get() {
            return "moveSki(targetX=" + targetX + ")"
        }

        override fun start() {
            arenaActor.actor.setVisible(true)
        }

        override fun update(dt: Float) {
            // Forward unit vector from the actor's facing; its perpendicular (0, sign) is scaled
            // by the drift and the direction sign, so speed 4 and drift 0.99 with both signs
            // positive give (4, 0.99).
            val d = Vector2(Direction.sign(arenaActor.actor.direction) * 1f, 0f)
            val velocity = d.mul(grandpa.getCurrentAnimationSpeed())
                .add(Vector2(-d.data[1], d.data[0]).mul(diagonalViewSpeed2 * Direction.sign(arenaActor.direction)))
            inertia.move(velocity, inertia.acceleration, dt)
            if (grandpa.isOutOfBounds()) {
                finish()
            }
        }

        override fun finish() {
            // Hides the actor and zeroes all three velocity components before completing, so the
            // next pass starts from rest.
            arenaActor.actor.setVisible(false)
            val velocity = inertia.velocity
            velocity.values[0] = 0f
            velocity.values[1] = 0f
            velocity.values[2] = 0f
            super.finish()
        }

    }

    companion object

}
