/*
 * Groups the scene scripts for three activities, which all share one shape. A check script changes
 * the actor's activity and throws if the change is refused. A main script queues the scene's eat
 * action and then a wait script. The wait script keeps the scene attached until the grandpa actor
 * leaves the same activity, and the main script's completion block then finishes the actor's
 * activity. All scripts read grandpaActor and pigActor from the shared dispatcher, and a separate
 * arena script places the pig for a football walk.
 */
package app.level

import app.cat.scene.DogEatsSausageScene
import app.cat.scene.DogStickPlayScript
import app.cat.scene.SausageEatScript
import app.dog.scene.SceneScript
import app.pig.FootballWatchScript.FootballWalkerAction
import arena.script.ScriptArenaActor
import app.actor.ActorPose
import app.actor.ActionWrap
import app.action.ScriptAction
import app.math.offset

/**
 * Scripts for the sausage, stick and sugar activities.
 */
class ActivityDispatcher {

    /**
     * Plays the scene's eat action, then runs [SausageWaitTask];
     * when that is done, the actor's activity is finished.
     */
    class SausageTask(
        private val scene: DogEatsSausageScene,
        private val mask: Int,
        private val dispatcher: ActivityDispatcher,
        private val activityName: String
    ) : SceneScript("sausage") {
        /**
         * Order matters here: the eat action is queued before the wait script, so the scene is
         * attached only after eating has played. The block given to addScript calls finishActivity
         * once the wait script is done, and proceed() starts the queue.
         */
        override fun onStart() {
            addCommand(ScriptAction(scene.EatAction()))
            addScript(SausageWaitTask(mask, scene, dispatcher, activityName)) {
                spineActor.finishActivity()
            }
            proceed()
        }
    }

    /**
     * Attaches the sausage scene and keeps running while grandpa's activity matches [activityName].
     */
    class SausageWaitTask(
        mask: Int,
        private val scene: DogEatsSausageScene,
        private val dispatcher: ActivityDispatcher,
        private val activityName: String
    ) : SceneScript() {
        /**
         * The mask arrives from SausageTask, which only forwards it and never applies it to
         * itself.
         */
        init {
            setActionMask(mask)
        }
        override fun onStart() {
            // The scene is attached before enterGoingActivity2 is called. No step in onStart ends
            // this script, so it only ends from onIdle.
            scene.attach(this)
            spineActor.enterGoingActivity2()
        }
        override fun onIdle() {
            // Each idle check keeps the script alive while grandpa's activity still matches
            // activityName. The first check after grandpa switches calls finish(), which lets
            // SausageTask finish the actor's activity.
            if (!dispatcher.grandpaActor.isActivityMatch(activityName)) {
                finish()
            }
        }
    }

    /**
     * Changes the actor's activity to [activityName]; fails if the change is refused.
     */
    class SausageCheckTask(private val activityName: String) : SceneScript() {
        override fun onStart() {
            // The check runs as a queued callback after proceed(). A refused change throws
            // IllegalStateException instead of returning, so the actor cannot silently go on in
            // another activity.
            addCallback {
                if (!spineActor.changeActivity(activityName)) {
                    throw IllegalStateException("Check failed.")
                }
            }
            proceed()
        }
    }

    /**
     * Plays the scene's eat action, then runs [StickWaitTask];
     * when that is done, the actor's activity is finished.
     */
    class StickTask(
        private val mask: Int,
        private val scene: DogStickPlayScript,
        private val dispatcher: ActivityDispatcher,
        private val activityName: String
    ) : SceneScript("stick") {
        /**
         * Unlike SausageTask and SugarTask, this script also applies the mask to itself, and it
         * passes the same mask on to StickWaitTask.
         */
        init {
            setActionMask(mask)
        }
        override fun onStart() {
            addCommand(ScriptAction(scene.EatAction()))
            // This has the same order as SausageTask: the eat action first, then the wait script,
            // whose completion finishes the activity.
            addScript(StickWaitTask(mask, scene, dispatcher, activityName)) {
                spineActor.finishActivity()
            }

            proceed()
        }
    }

    /**
     * Attaches the stick scene and keeps running while grandpa's activity matches [activityName].
     */
    class StickWaitTask(
        mask: Int,
        private val scene: DogStickPlayScript,
        private val dispatcher: ActivityDispatcher,
        private val activityName: String
    ) : SceneScript() {
        init {
            setActionMask(mask)
        }
        override fun onStart() {
            scene.attach(this)
            spineActor.enterGoingActivity2()
        }
        override fun onIdle() {
            // The script ends as soon as grandpa is no longer in activityName, which hands control
            // back to StickTask's completion block.
            if (!dispatcher.grandpaActor.isActivityMatch(activityName)) {
                finish()
            }
        }
    }

    /**
     * Sits down, then changes the actor's activity to [activityName]; fails if the change is refused.
     */
    class StickCheckTask(private val activityName: String) : SceneScript("stick2") {
        override fun onStart() {
            // The pose is set to SIT right away, before the activity change is queued, so the
            // actor is seated even if that change is later refused.
            setActorPose(ActorPose.SIT)
            addCallback {
                if (!spineActor.changeActivity(activityName)) {
                    throw IllegalStateException("Check failed.")
                }
            }
            proceed()
        }
    }

    /**
     * Plays the scene's eat action, then runs [SugarWaitTask];
     * when that is done, the actor's activity is finished.
     */
    class SugarTask(
        private val scene: SausageEatScript,
        private val mask: Int,
        private val dispatcher: ActivityDispatcher,
        private val activityName: String
    ) : SceneScript("sugar") {
        override fun onStart() {
            // SugarTask does not set an action mask on itself, only on SugarWaitTask.
            addCommand(ScriptAction(scene.EatAction()))
            addScript(SugarWaitTask(mask, scene, dispatcher, activityName)) {
                spineActor.finishActivity()
            }

            proceed()
        }
    }

    /**
     * Attaches the sugar scene and keeps running while grandpa's activity matches [activityName].
     */
    class SugarWaitTask(
        mask: Int,
        private val scene: SausageEatScript,
        private val dispatcher: ActivityDispatcher,
        private val activityName: String
    ) : SceneScript() {
        init {
            setActionMask(mask)
        }
        override fun onStart() {
            scene.attach(this)
            spineActor.enterGoingActivity2()
        }
        override fun onIdle() {
            // The script ends once grandpa leaves activityName, which triggers finishActivity in
            // SugarTask.
            if (!dispatcher.grandpaActor.isActivityMatch(activityName)) {
                finish()
            }
        }
    }

    /**
     * Changes the actor's activity to [activityName]; fails if the change is refused.
     */
    class SugarCheckTask(private val activityName: String) : SceneScript("sugar2") {
        override fun onStart() {
            // A refused change throws, so this check script cannot complete with the old activity
            // still in place.
            addCallback {
                if (!spineActor.changeActivity(activityName)) {
                    throw IllegalStateException("Check failed.")
                }
            }
            proceed()
        }
    }

    /**
     * Resets the pig, places it 200 units behind the walker's position
     * and runs the walker action with the given mask; bit 1 of the mask flips it.
     */
    class PlayerWalkTask(
        private val dispatcher: ActivityDispatcher,
        private val walker: FootballWalkerAction,
        private val mask: Int
    ) : ScriptArenaActor("test") {

        override fun onArenaStart() {
            // The pig is reset first so no earlier pose, gait or position carries over. Its
            // direction is copied from the walker before its X is set, because the X offset reads
            // that direction.
            dispatcher.pigActor.reset()
            dispatcher.pigActor.setPose(ActorPose.STAND)
            dispatcher.pigActor.setGaitName("slow")
            dispatcher.pigActor.setWalkSpeed(walker.speed)
            dispatcher.pigActor.setDirection(walker.direction)
            // The start X is walker.worldX minus 200 times the offset of the direction just copied
            // from the walker.
            dispatcher.pigActor.setWorldX(walker.worldX - dispatcher.pigActor.direction.offset() * 200f)
            // Only the lowest bit of mask decides flipping: mask 5 flips the wrapped walker and
            // mask 4 does not, while the whole mask still becomes the action mask.
            addCommand(ActionWrap(walker).apply { setActionMask(mask); setFlipped((mask and 1) != 0) })
            proceed()
        }
    }
}
