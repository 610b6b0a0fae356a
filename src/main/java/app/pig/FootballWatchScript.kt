/*
 * Plays a football match that the pig watches while sitting. A walker target brings the pig to a
 * spot near the road, then this activity runs the match loop and sends the pig home afterwards.
 * Each loop may score a goal for either side and updates the score overlays through
 * ScoreAnimation; a commercial sequence is inserted once per match. Spine events from the played
 * animations become sounds. The pig is marked busy from start to finish, and the goal counters
 * feed both the end condition and the score attachments.
 */
package app.pig

import arena.command.SingleAnimationCommand
import arena.script.ScriptTarget
import app.level.VillageArena
import app.script.Script
import app.pose.ActorPose
import creature.IdleActivity
import device.DeviceInfo
import geom.Vector2
import app.horse.HorseActor
import app.util.AnimationNames
import rand.VariantPicker
import routine.GoHomeScript
import rs.lib.mp.spine.SpineTrackEntry
import app.cat.scene.PattyCakeScene
import session.SessionStore
import geom.Direction
import spot.Spot
import kotlin.random.Random

class FootballWatchScript : IdleActivity("ScriptPigWatchingFootball") {
    /**
     * Loops run so far, incremented at the start of every doLoop.
     */
    private var loopCount = 0
    /**
     * Counted from win goal animations; with awayGoals it stays within 0 to 3, since the end check
     * runs before any goal is added.
     */
    private var homeGoals = 0
    private var awayGoals = 0
    /**
     * Guards the commercial so it is queued only once per match.
     */
    private var introPlayed = false

    init {
        this.isExclusive = true
    }

    /**
     * Clears the busy flag set in doStart.
     */
    override fun doFinish() {
        this.getPig().setBusy(false)
    }

    fun getPig(): PigActor = this.getVillage().pig

    override fun doStart() {
        this.getPig().setBusy(true)
        if (!this.getPig().isSpawnLocked()) {
            this.getPig().spawn()
        }

        // The bone's x scale is the direction sign, so a pig facing the other way gets the bone
        // mirrored.
        this.getPig().spineObject.setBoneScale("ipad_swap", Vector2(this.getPig().getDirectionSign().toFloat(), 1.0f))
        // Without action flag 1 the pig goes through the sit transition and the start animation;
        // with it the sit pose is set at once.
        if (!this.hasActionFlag(1)) {
            this.add(PigChangePoseAction(ActorPose.SIT))
            this.playAnimation("scene/football/start")
        } else {
            this.getPig().pose = ActorPose.SIT
        }
    }

    override fun onIdle() {
        // The match ends after enough rounds, or as soon as one side scores three goals
        if (++this.loopCount > 7 && Random.nextFloat() < 0.5F || this.homeGoals == 3 || this.awayGoals == 3) {
            val home = this.homeGoals
            val away = this.awayGoals
            // For example, 3 to 1 plays the win ending, 1 to 3 the lose ending and 2 to 2 the
            // draw.
            this.playAnimation(if (home > away) {
                "scene/football/end_win_long"
                } else {
               if (home < away) "scene/football/end_lose_long" else "scene/football/end_draw"
            })
            this.getPig().gaitName = "run"
            val goHome = GoHomeScript()
            goHome.setRun(true)
            // Queues a running GoHomeScript as the next activity before this one completes.
            this.runNext(goHome)
            this.complete()
        } else {
            if (this.loopCount > 3 && !this.introPlayed) {
                this.introPlayed = true
                this.add(this.CommercialTrackAnimation())
            }

            val loseAnim: String
            var animName: String
            // A goal happens on 80 percent of loops, split evenly between the sides; a home goal
            // with the bucket kick comes out at 0.8 times 0.5 times 0.3 times 0.2, about 0.024 per
            // loop.
            if (Random.nextFloat() < 0.8F) {
               if (Random.nextFloat() < 0.5F) {
                  if (Random.nextFloat() < 0.3F) {
                     animName = if (Random.nextFloat() < 0.2F) {
                        "scene/football/penalty_hangup_kick_bucket"
                     } else {
                        goalWinFirstSound.random()
                     }
                  } else {
                     animName = goalWinSounds.random()
                  }
               
                  this.playAnimation(animName)
                  ++this.homeGoals
               } else {
                  loseAnim = if (Random.nextFloat() < 0.3F) {
                     goalLoseFirstSound.random()
                  } else {
                     goalLoseSounds.random()
                  }

                  this.playAnimation(loseAnim)
                  ++this.awayGoals
               }
            
               // The overlay reflects the score after this loop's goal was counted.
               if (this.homeGoals == this.awayGoals) {
                  this.add(ScoreAnimation("scene/football/score_draw"))
               } else if (this.homeGoals > this.awayGoals) {
                  this.add(ScoreAnimation("scene/football/score_win"))
               } else {
                  this.add(ScoreAnimation("scene/football/score_lose"))
               }
            } else {
               // Goalless loops play a win or lose reaction, and the lose side may again use the
               // bucket kick.
               if (Random.nextFloat() < 0.5F) {
                  animName = winSounds.random()
               } else {
                  animName = if (Random.nextFloat() < 0.2F) {
                     "scene/football/penalty_hangup_kick_bucket"
                  } else {
                     loseSounds.random()
                  }
               }
            
               this.playAnimation(animName)
            }
            
            // Half of the non-final loops also add a background loop animation.
            if (Random.nextFloat() < 0.5F) {
               animName = loopSounds.random()
               this.playAnimation(animName)
            }
        }
    }

    /**
     * Maps Spine event names to village sounds and volumes; unlisted events leave soundName null
     * and play nothing.
     */
    override fun onAnimationEvent(
         track: SpineTrackEntry,
         eventName: String
      ) {
         val volume: Float
         var soundName: String? = null
         if (eventName.startsWith("oink_")) {
            soundName = "village/$eventName"
            volume = 0.5f
         } else if (eventName == "whistle") {
            soundName = "village/$eventName"
            volume = 1.0f
         } else if (eventName.startsWith("match_")) {
            // For example, match_2 plays village/match_2.ogg, while match_1b reuses
            // village/match_1.ogg.
            soundName = if (eventName == "match_1b") "village/match_1.ogg" else "village/$eventName.ogg"
            volume = 1.0f
         } else if (eventName == "step") {
            // Step delegates to the pig's ambient sound; a volume is set, but no landscape sound
            // follows since soundName stays null.
            this.getPig().playAmbientSound()
            volume = 8.0f
         } else if (eventName == "clap") {
            soundName = PattyCakeScene.clapSounds.random()
            volume = 8.0f
         } else {
            if (eventName == "kick") {
               soundName = "core/soccer_kick"
            } else if (eventName == "knock") {
               soundName = "${HorseActor.knockSounds.random()}.ogg"
            } else if (eventName == "bucket_kick") {
               soundName = "village/steel_jump"
            }
            volume = 1.0f
         }
      
         if (soundName != null) {
            this.gameContext.playSound(soundName, volume = volume)
         }
      }

    /**
     * Runs the long commercial animation while a random commercial track plays on track 1. onStart
     * picks the com_11 attachment by session language. onUpdate swaps the commercial picture as
     * the frame passes each stage. onFinish clears track 1 and both score attachments.
     */
    inner class CommercialTrackAnimation : SingleAnimationCommand(getCommercialLongAltSound()) {
        private var commercialStage = 0

        override fun onFinish() {
            getPig().clearTrack(1)
            getPig().spineObject.setAttachment("score_right", "")
            getPig().spineObject.setAttachment("score_left", "")
        }

        override fun onStart() {
            val track = getCommercialTrackSounds().random()
            getPig().playAnimation(1, track)
            getPig().spineObject.setAttachment("com_11", if (!SessionStore.isRussian() && !SessionStore.isUkrainian()) "sausages" else "sosiski")
        }

        override fun onUpdate() {
            val commercialPicker = VariantPicker(commercialSounds.size)
            val entry = getTrackEntry()
            // With no track entry the frame reads -1, which maps to stage 0.
            val entryFrame = if (entry != null) entry.getCurrentFrame() else -1
            // The commercial picture changes at fixed frames of the track
            val newStage = if (entryFrame > 143) 2 else if (entryFrame > 60) 1 else 0
            if (commercialStage != newStage) {
                commercialStage = newStage
                getPig().spineObject.setAttachment("commercial", commercialSounds[commercialPicker.nextIndex()])
            }
        }
    }

    /**
     * Shows the goal counts read at start as score attachments and clears them when finished.
     */
    inner class ScoreAnimation(animName: String) : SingleAnimationCommand(animName) {
        override fun onFinish() {
            getPig().spineObject.setAttachment("score_right", "")
            getPig().spineObject.setAttachment("score_left", "")
        }

        override fun onStart() {
            getPig().spineObject.setAttachment("score_right", scoreSounds[homeGoals])
            getPig().spineObject.setAttachment("score_left", scoreSounds[awayGoals])
        }
    }

    /**
     * Target the pig walks in to before the match; createScript supplies a new
     * FootballWatchScript.
     */
    class FootballWalkerAction(pig: PigActor) : ScriptTarget() {
        override fun createScript(): Script = FootballWatchScript()

        init {
            this.setDirection(Direction.random())
            val device = DeviceInfo
            // Wide devices put the pig below the road, others above it.
            this.setSpotKind(if (device.isWide()) Spot.SpotKind.BELOW_ROAD else Spot.SpotKind.ABOVE_ROAD)
            val spotZ = (pig.arena as VillageArena).contextHolder.getSpot(this.getSpotKind()).getZ()
            // Offscreen x at the spot's depth on the direction's side, moved 250 along the
            // direction sign; for example, sign +1 adds 250.
            this.setX(pig.getOffscreenXAt(Direction.toSide(this.getDirection()), spotZ) + Direction.toSign(this.getDirection()) * 250.0F)
            if (!device.isWide()) {
               // On narrow devices the computed x is replaced by fixed positions: 150 for
               // direction 1, else -450.
               this.setX(if (this.getDirection() == 1) 150.0F else -450.0F)
            }
         
            this.setWalkIn(true)
         }
    }

    companion object {
        private val scoreSounds: Array<String> = AnimationNames.numbered("score_", 4, 0)
        private val commercialSounds: Array<String> = AnimationNames.numbered("commercial_", 8, 1)
        private val winSounds: Array<String> = AnimationNames.numbered("scene/football/win_", 1, 1)
        private val loseSounds: Array<String> = AnimationNames.numbered("scene/football/lose_", 2, 1)
        private val goalWinSounds: Array<String> = arrayOf("scene/football/goal_win_2", "scene/football/goal_win_3", "scene/football/goal_win_4")
        private val goalLoseSounds: Array<String> = arrayOf("scene/football/goal_lose_2", "scene/football/goal_lose_3")
        private val goalWinFirstSound: Array<String> = arrayOf("scene/football/goal_win_1")
        private val goalLoseFirstSound: Array<String> = arrayOf("scene/football/goal_lose_1")
        private val loopSounds: Array<String> = AnimationNames.numbered("scene/football/loop_", 7, 1)
        private val commercialShortSound: String = "scene/football/commercial_short"
        private val commercialLongSound: String = "scene/football/commercial_long"
        private val commercialLongAltSound: String = "scene/football/commercial_long2"
        private val commercialTrackSounds: Array<String> = AnimationNames.numbered("scene/football/commercial_track_", 3, 1)

        private fun getCommercialLongAltSound(): String {
            return commercialLongAltSound
        }

        private fun getCommercialTrackSounds(): Array<String> {
            return commercialTrackSounds
        }
    }
}
