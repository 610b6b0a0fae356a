/*
 * Runs a scene in which the character flies a kite held by a physics rope. onPrepare builds four
 * actors as children of the character: the kite quad, a 15-point main rope and two 8-point free
 * ropes. setupTasks queues an entrance, then UnrollTask, which attaches all ropes to the physics
 * world and lengthens their joints over five seconds. While ropesAttached is true, updatePhysics
 * pins the rope start to the hand bone and applies wind and torque to the kite. After 18 seconds
 * chooseNextTask queues RollUpTask, which shrinks the joints, detaches everything and eases the
 * kite back to the hand.
 */
package grandpa

import actions.FinishAction
import actions.IdleAction
import app.action.SetGaitAction
import arena.command.ScriptCommand
import geom.Vector2
import math.MathConstants
import physics.PhysicsProvider
import color.ColorTransforms
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.TextureAtlasLoadTask
import geom.Direction
import village.human.SceneBase
import village.human.TrackAction
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class GrandpaKiteScene : GrandpaBase("grandpa_kite") {
    /**
     * Guards attachRopes against running twice, and switches updatePhysics between physics-driven
     * flight and pinning the kite to the hand bone.
     */
    private var ropesAttached = false
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    private lateinit var kiteActor: LandscapeActor
    /**
     * Seconds elapsed in the current unroll or roll-up, shared by both tasks; each task resets it
     * to zero in start.
     */
    private var rollProgress = 0f
    /**
     * Joint ids returned by addRopeShape for all three ropes; they are converted to Long for every
     * physics call.
     */
    private val joints: MutableList<Number> = mutableListOf()
    /**
     * Every actor created in onPrepare, so dispose can release them and updatePhysics can tint
     * them.
     */
    private val actors: MutableList<LandscapeActor> = mutableListOf()

    override fun onDispose() {
        super.onDispose()
        joints.clear()
        actors.forEach { it.dispose() }
        actors.clear()
    }

    override fun setupTasks() {
        // With flag 1 the character is placed directly and the kite is shown at once; otherwise it
        // idles, enters, shows the kite and approaches first.
        if (hasActionFlag(1)) {
            placeAt(2)
            addCommand(ShowKiteTask())
        } else {
            addCommand(IdleAction())
            addCommand(GoOutsideCommand())
            addCommand(ShowKiteTask())
            addCommand(SceneBase.ApproachCommand())
        }

        // Both branches end with the same tracking and unrolling steps.
        addCommand(TrackAction(1))
        addCommand(UnrollTask())
    }

    override fun chooseNextTask() {
        // Past 18 seconds the character stops flying: it walks, rolls up the kite, idles and then
        // goes home, with the home command queued not running and the scene marked as finishing.
        if (elapsedSeconds > 18f) {
            addCommand(SetGaitAction("walk"))
            addCommand(FinishAction(2))
            addCommand(RollUpTask())
            addCommand(IdleAction())
            val hide = createGoHomeCommand()
            hide.setRunning(false)
            addCommand(hide)
            finishScene()
        } else {
            addCommand(SetGaitAction("run"))
            addCommand(FinishAction(9))
            addCommand(FinishAction(3))
        }
    }

    override fun updatePhysics(time: Long) {
        super.updatePhysics(time)
        if (ropesAttached) {
            // The context scale times 50 is passed to setWind as its second value, after the
            // model's wind speed.
            val wind = landscapeView.getLandScale()
            val physics = PhysicsProvider.getEngine().getWorld()
            physics.setWind(landscapeView.getContext().getWindSpeed(), wind * 50f, 0f)
            val objectL = spineObject.getBonePosition("object_l")
            // Body 0 of the main rope is its first point, so the rope start follows the left-hand
            // bone every tick.
            physics.setBodyPosition(ropeActor.getPhysicsBody().get(0).toLong(), objectL.getCoords()[0], objectL.getCoords()[1])
            // wrap the kite rotation into [-PI, PI)
            var angle = (kiteActor.getRotation() + Math.PI.toFloat()) % (2 * Math.PI.toFloat())
            if (angle < 0) {
                angle += 2 * Math.PI.toFloat()
            }
            angle -= Math.PI.toFloat()
            // Torque follows sign(angle) * (PI/2 - |angle|) and is zero at 0 and at ±PI/2; for
            // example, an angle of 0.3 gives w = 1.27, so the applied torque is about 114.
            var w = Math.signum(angle) * (Math.PI.toFloat() / 2 - abs(angle))
            var kiteBall = kiteActor
            kiteBall.applyTorque(w * 90)
        } else if (processor.getCurrentType() != RollUpTask::class) {
            val objectL = spineObject.getBonePosition("center_obj")
            kiteActor.setWorldX(objectL.getCoords()[0])
            kiteActor.setWorldY(objectL.getCoords()[1])
            kiteActor.setWorldZ(getCharacterActor().getWorldZ())
            // The resting kite tilts by maxKiteAngle, away from the side the character faces.
            var rotation = maxKiteAngle * -Direction.sign(getCharacterActor().getDirection())
            kiteActor.setRotation(rotation)
        }
        // Copying the character's color transform each tick keeps the kite and ropes tinted like
        // the character.
        actors.forEach {
            ColorTransforms.copy(getCharacterActor().content.requestColorTransform(), it.content.requestColorTransform())
        }
    }

    /**
     * Makes the hidden kite visible and completes in the same call.
     */
    inner class ShowKiteTask : ScriptCommand() {
        override val name: String = "showKite"

        override fun start() {
            kiteActor.setVisible(true)
            finish()
        }
    }

    /**
     * Attaches the ropes collapsed and grows them linearly over five seconds; for example, at 2.5
     * s the joint length factor is 0.5, and the task finishes once 5 s have passed.
     */
    inner class UnrollTask : ScriptCommand() {
        override val name: String = "unroll"


        override fun start() {
            rollProgress = 0f
            attachRopes()
            setJointLengthFactor(0f)
            trackQueue.setAnimation(0, "stand", true)
        }

        override fun update(delta: Float) {
            rollProgress += delta
            val ropeLengthFactor = min(max(rollProgress / 5f, 0f), 1f)
            setJointLengthFactor(ropeLengthFactor)
            val isFinished = rollProgress >= 5f
            waitForPredicate(delta) { isFinished }
        }
    }

    /**
     * Builds the physics for the kite and ropes from the kite's current pose. The main rope's last
     * point is jointed to the kite's bottom tip, vertex 2. Both free ropes start bunched at that
     * tip, are twice the main rope's length and hang from their first point.
     */
    private fun attachRopes() {
        if (ropesAttached) return
        ropesAttached = true
        val kiteShape = kiteActor.content as Convex
        kiteActor.addConvexShape(3f, .5f, 1f, .3f, -1.2f, -25f)
        val objectL = spineObject.getBonePosition("object_l")
        val kiteBallPos = kiteActor.getWorldPositionXY()
        // Vertex 2 is the tip at (0, 60), rotated by the kite's rotation and offset by its
        // position, which gives the world position of the tip.
        val handlePos = kiteBallPos.add(kiteShape.getPoints()[2].rotate(kiteActor.getRotation()))
        val ropeShape = ropeActor.content as Path
        // spread the rope points evenly between the hand and the kite
        for (i in 0 until 15) {
            // Dividing by 14 puts point 0 on the hand and point 14 on the tip; for example, i = 7
            // lands halfway.
            ropeShape.getPoints()[i] = objectL.add(handlePos.sub(objectL).mul(i / 14f))
        }
        ropeActor.setVisible(true)
        joints.addAll(ropeActor.addRopeShape(ropeShape.getLength(), .1f, Vector2(0f, 10f), 0f, true, true))
        kiteActor.addJointBall(ropeActor, 0, 14, kiteShape.getPoints()[2], Vector2(0f, 0f))
        val freeRope1Shape = freeRopeActor1.content as Path
        freeRope1Shape.getPoints().fill(handlePos)
        freeRopeActor1.setVisible(true)
        joints.addAll(
            freeRopeActor1.addRopeShape(
                ropeShape.getLength() * 2f,
                .1f,
                Vector2(0f, 18f),
                kiteFriction,
                true
            )
        )
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteShape.getPoints()[2], Vector2(0f))
        val freeRope2Shape = freeRopeActor2.content as Path
        freeRope2Shape.getPoints().fill(handlePos)
        freeRopeActor2.setVisible(true)
        joints.addAll(
            freeRopeActor2.addRopeShape(
                ropeShape.getLength() * 2f,
                .1f,
                Vector2(0f, 12f),
                kiteFriction,
                true
            )
        )
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteShape.getPoints()[2], Vector2(0f))
    }

    /**
     * Applies one length factor to every stored joint; after detachRopes clears the list this does
     * nothing.
     */
    private fun setJointLengthFactor(factor: Float) {
        val physics = PhysicsProvider.getEngine().getWorld()
        joints.forEach {
            physics.setJointLengthFactor(it.toLong(), factor)
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        // The kite quad spans y from -33 to 60, a height of 93, so the side vertices at y = 0 get
        // v = 33 / 93 = 0.3548387.
        val vertices = arrayOf(
            Vector2(0f, -33.toFloat()),
            Vector2(22f, 0f),
            Vector2(0f, 60f),
            Vector2(-22f, 0f)
        )
        val shape = Convex()
        shape.setColor(0xffffff)
        shape.setPoints(vertices)
        shape.setUvs(
            arrayOf(
                Vector2(.5f, 0f),
                Vector2(1f, 0.3548387f),
                Vector2(.5f, 1f),
                Vector2(0f, 0.3548387f)
            )
        )
        kiteActor = LandscapeActor(landscapeView, shape)
        getCharacterActor().addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setVisible(false)
        kiteActor.setCoordinateSpace(1)
        kiteActor.setWorldX(getCharacterActor().getWorldX())
        // The tip sits at y = 60, so the kite is placed at y = -360 and its tip at -300.
        kiteActor.setWorldY(-300f - shape.getPoints()[2].getCoords()[1])
        kiteActor.setWorldZ(getCharacterActor().getWorldZ())
        kiteActor.setRotation(0f)

        // rope
        val ropeVertices = ArrayList<Vector2>()
        for (i in 0 until 15) {
            // The initial column runs upward from 50 units above the character, in 20-unit steps;
            // attachRopes later replaces these points.
            val point = Vector2(getCharacterActor().getWorldX(), getCharacterActor().getWorldY() - 50f - i * 20f)
            ropeVertices.add(point)
        }

        val ropeRenderable = Path(gameContext.renderer, gameContext.textureCache)
        ropeRenderable.setColor(0xffffff)
        ropeRenderable.setLineWidth(1f)
        ropeRenderable.setSegmentCount(4)
        ropeRenderable.setPoints(ropeVertices.toTypedArray())
        ropeActor = LandscapeActor(landscapeView, ropeRenderable)
        getCharacterActor().addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setVisible(false)
        ropeActor.setCoordinateSpace(1)
        // The ropes' origins are zeroed because their points already carry world coordinates taken
        // from the character and kite.
        ropeActor.setWorldX(0f)
        ropeActor.setWorldY(0f)
        ropeActor.setWorldZ(getCharacterActor().getWorldZ())

        // freeRope1
        var freeRope1Vertices = ArrayList<Vector2>()
        // Free rope 1 hangs from the kite tip in 36-unit steps and free rope 2 in 24-unit steps;
        // attachRopes later refills both with the tip position.
        for (i in 0 until 8) {
            val point = Vector2(
                kiteActor.getWorldX() + shape.getPoints()[2].getCoords().get(0),
                kiteActor.getWorldY() + shape.getPoints()[2].getCoords().get(1) + i * 36f
            )
            freeRope1Vertices.add(point)
        }
        val freeRope1Renderable =
            Path(gameContext.renderer, gameContext.textureCache, true)
        freeRope1Renderable.setColor(0xffffff)
        freeRope1Renderable.setLineWidth(4f)
        freeRope1Renderable.setSegmentCount(4)
        freeRope1Renderable.setPoints(freeRope1Vertices.toTypedArray())
        freeRopeActor1 = LandscapeActor(landscapeView, freeRope1Renderable)
        getCharacterActor().addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setVisible(false)
        freeRopeActor1.setCoordinateSpace(1)
        freeRopeActor1.setWorldX(0f)
        freeRopeActor1.setWorldY(0f)
        freeRopeActor1.setWorldZ(getCharacterActor().getWorldZ())

        // freeRope2
        val freeRope2Vertices = ArrayList<Vector2>()
        for (i in 0 until 8) {
            val point = Vector2(
                kiteActor.getWorldX() + shape.getPoints()[2].getCoords().get(0),
                kiteActor.getWorldY() + shape.getPoints()[2].getCoords().get(1) + i * 24f
            )
            freeRope2Vertices.add(point)
        }
        val freeRope2Renderable =
            Path(gameContext.renderer, gameContext.textureCache, true)
        freeRope2Renderable.setColor(0xffffff)
        freeRope2Renderable.setLineWidth(4f)
        freeRope2Renderable.setSegmentCount(4)
        freeRope2Renderable.setPoints(freeRope2Vertices.toTypedArray())
        freeRopeActor2 = LandscapeActor(landscapeView, freeRope2Renderable)
        getCharacterActor().addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setVisible(false)
        freeRopeActor2.setCoordinateSpace(1)
        freeRopeActor2.setWorldX(0f)
        freeRopeActor2.setWorldY(0f)
        freeRopeActor2.setWorldZ(getCharacterActor().getWorldZ())

        // texture
        val stage = landscapeView.getStage()
        val url = gameContext.getAssetsPath() + "/kite"
        val loader = TextureAtlasLoadTask(stage, url, 4)
        // The callback is added before start so it is already registered when the atlas finishes
        // loading, and the kite and free-rope textures are applied only then.
        loader.onFinishSignal.add {
            val texturesR = loader.getAtlas()
            shape.setTexture(texturesR.getTexture("rhomb_classic"))
            freeRope1Renderable.setTexture(texturesR.getTexture("rope1"))
            freeRope2Renderable.setTexture(texturesR.getTexture("rope2"))
        }
        loader.start()
    }

    /**
     * Clearing joints makes later setJointLengthFactor calls do nothing. Resetting ropesAttached
     * returns updatePhysics to hand pinning. The kite itself stays visible.
     */
    private fun detachRopes() {
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.setVisible(false)
        freeRopeActor2.setVisible(false)
        freeRopeActor1.setVisible(false)
        ropeActor.setVisible(false)
        ropesAttached = false
    }


    /**
     * Shrinks the ropes over five seconds, for example a factor of 0.6 at 2 s, then detaches them
     * and eases the kite back to the hand.
     */
    inner class RollUpTask : ScriptCommand() {
        override val name: String = "rollUp"

        override fun start() {
            rollProgress = 0f
            trackQueue.setAnimation(0, "stand", true)
        }

        override fun update(delta: Float) {
            rollProgress += delta
            val ropeLengthFactor = (1f - min(max(rollProgress / 5f, 0f), 1f))
            setJointLengthFactor(ropeLengthFactor)
            if (ropesAttached && rollProgress >= 5f) detachRopes()
            var isFinished = false
            if (!ropesAttached) {
                // ease the kite back into the hand
                val objectL = spineObject.getBonePosition("center_obj")
                var rotation = maxKiteAngle * -Direction.sign(spine.getDirection())
                // Each update keeps exp(-4 * delta) of the remaining gap; at delta = 1/60 that is
                // about 0.936, so roughly 6.4% of the gap closes per frame.
                kiteActor.setWorldX(objectL.getCoords()[0] + (kiteActor.getWorldX() - objectL.getCoords()[0]) * exp(-delta * 4))
                kiteActor.setWorldY(objectL.getCoords()[1] + (kiteActor.getWorldY() - objectL.getCoords()[1]) * exp(-delta * 4))
                kiteActor.setRotation(MathConstants.interpolateAngle(rotation, kiteActor.getRotation(), exp(-delta * 4)))
                // The task finishes when the kite is within 1 unit of the bone on both axes and
                // its rotation is within 1 radian of zero.
                isFinished = abs(kiteActor.getWorldX() - objectL.getCoords()[0]) < 1f && abs(kiteActor.getWorldY() - objectL.getCoords()[1]) < 1f && abs(
                    kiteActor.getRotation() - 0f
                ) < 1f
            }
            waitForPredicate(delta) { isFinished }
        }
    }

    companion object {
        // 40 degrees
        val maxKiteAngle = 0.6981317f
        /**
         * Passed as the friction value of both free ropes when attachRopes creates them.
         */
        const val kiteFriction = 1.3f
    }
}
