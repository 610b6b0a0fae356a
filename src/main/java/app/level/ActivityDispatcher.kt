/*
 * Turns string activity ids into running scenes for the actors of one village arena. runActivity
 * matches the id and either starts a script directly or hands off to a private queue helper that
 * stages two or more actors together. Nearly every path follows the same order: wait in nested
 * whenReady callbacks until each involved actor is ready, interrupt those actors, set level,
 * direction, position or outfit, build a script or interaction, set its flags, then start it. All
 * actor, factory and scene state lives in the arena, and the getters only read it. The flags value
 * i is forwarded into the scripts, and several helpers branch on it.
 */
package app.level

import animal.AnimalRoleScript
import animal.GoToScript
import bird.Bird
import bird.BirdFactory
import bird.BirdFlightScript
import bug.Bug
import bug.BugFactory
import bug.BugScript
import bunny.Bunny
import bunny.BunnyFactory
import bunny.BunnyScript
import cat.BootsScenario
import cat.script.Cat
import cat.CatButterflyScript
import cat.script.CatWander as CatScript
import cat.script.CatUnderSnowScript as CatSnowScript
import cat.script.CatTestScript
import cat.RoofScenario
import cat.script.CatSwingsScript
import chance.Chance
import util.WeightedRandom as WeightedChoice
import app.launcher.Launcher as ContextHolder
import app.village.cow.Cow
import app.village.cow.CowIceSkatingSession as CowSkateScript
import cow.CowTestScript
import ufo.AbductionScript as CowUfoScript
import app.village.cow.CowWalkScript
import app.pose.ActorPose
import creature.GaitScript
import creature.LevelActor
import creature.ScenarioScript
import app.dog.scene.DogActor as Dog
import dog.DogDigScript
import app.dog.scene.DogUnderSnowScript as DogSnowScript
import dog.DogTestScript
import ufo.AbductionScript as DogUfoScript
import app.dragon.DragonActor as Dragon
import dragon.DragonScript
import dragonfly.Dragonfly
import dragonfly.DragonflyFactory
import dragonfly.DragonflyScript
import app.grandma.GrandmaActor as Grandma
import grandma.GrandmaCupScript
import grandma.GrandmaPoseScript
import grandma.GrandmaSequenceScript
import app.grandma.IceSkatingScript as GrandmaSkateScript
import app.grandma.GrandmaSkiScene as GrandmaSkiScript
import app.grandma.GrandmaSwimmingScript as GrandmaSwimScript
import app.grandma.GrandmaTestScript
import app.grandma.GardenWateringScript as GrandmaWateringScript
import grandma.GrandmaYogaScript
import grandpa.Grandpa
import grandpa.GrandpaAxeScript
import grandpa.GrandpaBikeRide as GrandpaBikeScript
import grandpa.GrandpaBucketScript
import grandpa.GrandpaButterflyScript
import grandpa.GrandpaCupScript
import grandpa.GrandpaDuckScript
import grandpa.GrandpaFishingScene as GrandpaFishingScript
import grandpa.GrandpaFootball as GrandpaFootballScript
import grandpa.GrandpaIceFishingScript
import grandpa.GrandpaKiteScene as GrandpaKiteScript
import grandpa.GrandpaMushrooms as GrandpaMushroomScript
import grandpa.GrandpaPaintScript
import grandpa.GrandpaPigChase as GrandpaPigChaseScript
import grandpa.GrandpaPullupsScene as GrandpaPullupsScript
import grandpa.MowScene as GrandpaScytheScript
import grandpa.GrandpaSitScript
import grandpa.IceSkatingLevel as GrandpaSkateScript
import grandpa.GrandpaSkiScript
import grandpa.SledRideLevel as GrandpaSledRideScript
import grandpa.GrandpaSledPullScript as GrandpaSledScript
import grandpa.GrandpaSnowman as GrandpaSnowmanScript
import grandpa.GrandpaSpadeScript
import grandpa.GrandpaSunbathe as GrandpaSunbatheScript
import grandpa.GrandpaSwimmingScene as GrandpaSwimScript
import grandpa.GrandpaTambourineScript
import grandpa.GrandpaTestLevel as GrandpaTestScript
import grandpa.GrandpaAppleTree as GrandpaTreeScript
import grandpa.GrandpaWalkAroundHouse as GrandpaTurnsScript
import ufo.AbductionScript as GrandpaUfoScript
import grandpa.GrandpaWorkoutScript
import app.holiday.MorozActor as Moroz
import holiday.MorozScript
import app.holiday.SantaActor as Santa
import holiday.SantaScript
import app.horse.HorseActor as Horse
import horse.HorseCartScript
import horse.HorseTestScript
import horse.HorseWalkScript
import human.HumanRoleScript
import village.butterfly.ButterflyTask as Insect
import village.butterfly.LandingButterfly as InsectFlightScript
import app.cat.scene.CatPlayScene as CatPlayInteraction
import app.cat.scene.PairSkatingScene as PairSkateInteraction
import app.cat.scene.PattyCakeScene as PattyCakeInteraction
import app.cat.scene.CouplePhotoActivity as PhotoInteraction
import app.cat.scene.DogEatsSausageScene as SausageInteraction
import interaction.SnowAngelsInteraction
import interaction.SnowballInteraction
import app.cat.scene.DogStickPlayScript as StickInteraction
import app.cat.scene.SausageEatScript as SugarInteraction
import app.cat.scene.GrandpaSwings as SwingInteraction
import scripts.kennel.KennelLifeScript as KennelScript
import kotlin.random.Random
import landscape.ActorScript
import spot.Spot.SpotKind
import level.LevelModel
import mouse.Mouse
import mouse.MouseFactory
import mouse.MouseScript
import app.pig.PigActor as Pig
import app.pig.CoffeeWalkThroughScript as PigCoffeeScript
import app.pig.PuddleScript as PigPuddleScript
import app.pig.RocketLaunchScript as PigRocketScript
import pig.PigTestScript
import playground.TestActorHolder
import rs.core.MpLogger
import rs.core.p
import rs.lib.mp.pixi.Container
import geom.Direction
import stork.StorkArriveScript
import stork.StorkCarryScript
import stork.StorkFactory
import stork.StorkFollowScript
import app.tractor.TractorActor as Tractor
import tractor.TractorScript
import app.ufo.UfoActor as Ufo
import ufo.UfoAlienScript
import ufo.UfoFlightScript
import app.witch.YagaActor as BabaYaga
import witch.BabaYagaScript
import app.witch.WitchActor as Witch
import witch.WitchScript
import app.cat.scene.DogEatsSausageScene
import app.cat.scene.DogStickPlayScript
import app.cat.scene.SausageEatScript
import app.dog.scene.SceneScript
import app.pig.FootballWatchScript.FootballWalkerAction
import arena.script.ScriptArenaActor
import app.actor.ActionWrap
import app.action.ScriptAction
import app.math.offset

/**
 * Keeps no state besides arena. Every actor, factory, scene and model this class touches is
 * reached through that one reference, so whatever the arena holds at call time is what gets
 * driven.
 */
class ActivityDispatcher(private val arena: VillageArena) {
    /**
     * Each getter reads the arena again on every call and caches nothing. Code inside a deferred
     * whenReady callback therefore sees the arena's value at the moment the callback runs, not the
     * value from when it was queued.
     */
    fun getBirdFactory(): BirdFactory = arena.birdFactory

    fun getBugFactory(): BugFactory = arena.bugFactory

    /**
     * The body runs only after grandma's callback and then the cat's have both fired. Only grandma
     * is interrupted here; the cat is not. The flags go straight to playWithClew, with no script
     * object built.
     */
    private fun queueClew(i: UInt) {
        getGrandmaActor().whenReady {
            getCatActor().whenReady {
                getGrandmaActor().interrupt()
                getGrandmaActor().playWithClew(i)
            }
        }
    }

    /**
     * Starts the roof scenario on the cat at once, with no whenReady wait and no interrupt, unlike
     * most helpers. It uses startScript rather than runScript, and the scenario builder receives
     * the whole arena.
     */
    private fun queueCatRoof(i: UInt) {
        val script = ScenarioScript(RoofScenario.Builder(arena))
        script.setFlags(i)
        getCatActor().startScript(script)
    }

    fun getBunnyFactory(): BunnyFactory = arena.bunnyFactory

    fun getButterflyFactory() = arena.butterflyFactory

    fun getCatActor() = arena.cat

    /**
     * Unlike getCatActor just above, this getter declares its type as Cat, which is why
     * queueCatFight can wait on and interrupt both cats the same way.
     */
    fun getCatSecondActor(): Cat = arena.cat2

    fun getScene(): Container = arena.container

    fun getCowActor(): Cow = arena.cow

    fun getDogActor(): Dog = arena.dog

    fun getDragonActor(): Dragon = arena.dragon

    fun getDragonflyFactory(): DragonflyFactory = arena.dragonflyFactory

    fun getGrandmaActor(): Grandma = arena.grandma

    fun getGrandpaActor(): Grandpa = arena.grandpa

    fun getHorseActor(): Horse = arena.horse

    fun getContextHolder(): ContextHolder = arena.contextHolder

    fun getLevelModel(): LevelModel = arena.levelModel

    fun getMouseFactory(): MouseFactory = arena.mouseFactory

    fun getMorozActor(): Moroz = arena.moroz

    fun getPathData() = arena.resourceSource

    fun getPigActor(): Pig = arena.pig

    fun getSantaActor(): Santa = arena.santa

    fun getStorkFactory(): StorkFactory = arena.storkFactory

    fun getTractorActor(): Tractor = arena.tractor

    fun getTestActorHolder(): TestActorHolder = arena.testActorHolder

    fun getUfoActor(): Ufo = arena.ufo

    fun getWitchActor(): Witch = arena.witch

    fun getBabaYagaActor(): BabaYaga = arena.yaga

    /**
     * Public, with flags defaulting to 0u; runActivity passes 1u for both "grandpa" and "grandma".
     * The waits are nested in the order swing equipment from testActorHolder, then grandpa, then
     * grandma, so the body runs only after all three callbacks have fired.
     */
    fun queueGrandpaSwing(i: UInt = 0u) {
        getTestActorHolder().equipment().whenReady {
            getGrandpaActor().whenReady {
                getGrandmaActor().whenReady {
                    // Whoever currently occupies the test holder is interrupted before the pair.
                    // The null-checked call skips this step when there is no occupant.
                    arena.testActorHolder.occupant()?.interrupt()
                    getGrandpaActor().interrupt()
                    getGrandmaActor().interrupt()
                    // Only grandpa receives the activity name and the interaction object. Grandma
                    // learns the activity only through her role script's activity name.
                    val swing = SwingInteraction(getGrandpaActor(), getGrandmaActor())
                    getGrandpaActor().run { exitActivity(); goingActivity = swing.name() }
                    getGrandpaActor().setInteraction(swing)
                    val grandmaRole = HumanRoleScript(swing.GrandmaRole())
                    grandmaRole.setActivityName(swing.name())
                    grandmaRole.setFlags(i)
                    // Both roles are locked and share the same flags. Snowball, patty cake and
                    // photo lock their roles in the same way; snow angels, cat play and skating do
                    // not.
                    grandmaRole.setLocked(true)
                    // Grandma's role starts before grandpa's. Both use runScript here, where the
                    // other pair helpers use perform.
                    getGrandmaActor().runScript(grandmaRole)
                    val grandpaRole = HumanRoleScript(swing.GrandpaRole())
                    grandpaRole.setActivityName(swing.name())
                    grandpaRole.setFlags(i)
                    grandpaRole.setLocked(true)
                    getGrandpaActor().runScript(grandpaRole)
                }
            }
        }
    }

    /**
     * Before the swing scenario starts, the cat is shown and placed on the tree level, facing
     * direction 1, with a vertical offset of -300f. The test holder's occupant, if any, is
     * interrupted first, as in the grandpa swing.
     */
    private fun queueCatSwing(i: UInt) {
        getCatActor().whenReady {
            arena.testActorHolder.occupant()?.interrupt()
            getCatActor().interrupt()
            getCatActor().show()
            getCatActor().setLevel(SpotKind.TREE)
            getCatActor().direction = 1
            getCatActor().worldY = -300f
            val script = ScenarioScript(CatSwingsScript.SwingTreeSpawner(arena)::createScript)
            script.setFlags(i)
            getCatActor().runScript(script)
        }
    }

    /**
     * Waits for grandma and then the cat, interrupts both, and records the activity and
     * interaction on grandma before branching on the flags.
     */
    private fun queueGrandmaCatPlay(i: UInt) {
        getGrandmaActor().whenReady {
            getCatActor().whenReady {
                getGrandmaActor().interrupt()
                getCatActor().interrupt()
                val play = CatPlayInteraction(getGrandmaActor(), getCatActor())
                getGrandmaActor().run { exitActivity(); goingActivity = play.name() }
                getGrandmaActor().setInteraction(play)
                // This test uses exact equality, not a bit test. Only i == 1u takes this branch; a
                // value such as 3u falls to the else branch even though its lowest bit is set.
                if (i == 1u) {
                    // In this branch grandma is shown and moved to her start place. The cat is
                    // driven directly by its role script and does not go through tryStartActivity.
                    getGrandmaActor().show()
                    getGrandmaActor().placeAtStart()
                    getCatActor().show()
                    val catRole = AnimalRoleScript(play.CatRole())
                    catRole.setActivityName(play.name())
                    catRole.setFlags(i)
                    getCatActor().runScript(catRole)
                } else if (!getCatActor().requestActivity("cat_play_grandma")) {
                    getCatActor().getScript()?.cancel()
                    getCatActor().resetActivityIfNeeded()
                    getCatActor().direction = 2
                    getCatActor().setLevel(SpotKind.TREE)
                    getCatActor().runScript(CatScript(getCatActor()))
                    if (!getCatActor().requestActivity("cat_play_grandma")) {
                        // A second refusal throws IllegalStateException from inside the whenReady
                        // callbacks. By then both actors have already been interrupted, and
                        // grandma already holds the activity and interaction.
                        throw IllegalStateException("cat is not allowed to play")
                    }
                }
                // Reached from both branches: grandma's role is always queued with perform once
                // the cat's side has been settled.
                val grandmaRole = HumanRoleScript(play.GrandmaRole())
                grandmaRole.setActivityName(play.name())
                grandmaRole.setFlags(i)
                getGrandmaActor().goThenRun(grandmaRole)
            }
        }
    }

    /**
     * Waits for grandpa and then the dog and interrupts both. The level ABOVE_ROAD is kept in a
     * local because the waiting branch below sets it again.
     */
    private fun queueDogPlay(i: UInt) {
        getGrandpaActor().whenReady {
            getDogActor().whenReady {
                getGrandpaActor().interrupt()
                getDogActor().interrupt()
                val level = SpotKind.ABOVE_ROAD
                getDogActor().setLevel(level)
                val stick = StickInteraction(getGrandpaActor(), getDogActor())
                stick.setup()
                // When MpLogger.rd is set the game is limited to one round. Otherwise setRounds is
                // not called, and the count stays as setup left it.
                if (MpLogger.rd) {
                    stick.setRounds(1)
                }
                getGrandpaActor().run { exitActivity(); goingActivity = "play_dog_stick" }
                getGrandpaActor().setInteraction(stick)
                // By default the dog faces opposite to the stick's direction. The waiting branch
                // below overwrites this so the dog faces the same way as the stick.
                getDogActor().direction = Direction.opposite(stick.direction())
                // bit 1 of the flags picks the script the dog enters with
                if ((i and 1u) != 0u) {
                    // The entering dog carries the activity name itself, is made visible, and gets
                    // a script that receives the flags, the stick interaction and this dispatcher.
                    getDogActor().run { exitActivity(); goingActivity = "play_dog_stick" }
                    getDogActor().show()
                    getDogActor().runScript(StickTask(i.toInt(), stick, this, "play_dog_stick"))
                } else {
                    getDogActor().setLevel(level)
                    getDogActor().direction = stick.direction()
                    // The dog is placed 200 units from the stick's start point along the stick's
                    // direction. For example, if Direction.sign gives 1 and startX() is 100f,
                    // worldX becomes 300f; with a sign of -1 it becomes -100f.
                    getDogActor().worldX = stick.startX() + Direction.sign(stick.direction()) * 200f
                    getDogActor().runScript(StickCheckTask("play_dog_stick"))
                }
                // The game starts after the dog's script has been chosen and before grandpa's role
                // begins running.
                stick.startGame()
                // The block passed after the role script calls finishActivity on grandpa. This is
                // how the "play_dog_stick" activity set above on grandpa is ended; nothing else in
                // this helper ends it.
                getGrandpaActor().runScript(HumanRoleScript(stick.GrandpaRole()).also {
                    it.setFlags(i)
                }) {
                    getGrandpaActor().resetActivityIfNeeded()
                }
            }
        }
    }

    /**
     * Public, with flags defaulting to 0u. Besides grandpa and grandma, it also waits on grandpa's
     * partnerActor, and that wait is the outermost. Neither role is locked, and both are queued
     * with perform, grandma first.
     */
    fun startSnowAngels(i: UInt = 0u) {
        getGrandpaActor().partnerActor().whenReady {
            getGrandpaActor().whenReady {
                getGrandmaActor().whenReady {
                    getGrandpaActor().interrupt()
                    getGrandmaActor().interrupt()
                    val angels = SnowAngelsInteraction(getGrandpaActor(), getGrandmaActor())
                    angels.setup()
                    getGrandpaActor().activity = angels.name()
                    getGrandpaActor().setInteraction(angels)
                    val grandmaRole = HumanRoleScript(angels.GrandmaRole())
                    grandmaRole.setActivityName(angels.name())
                    grandmaRole.setFlags(i)
                    getGrandmaActor().goThenRun(grandmaRole)
                    val grandpaRole = HumanRoleScript(angels.GrandpaRole())
                    grandpaRole.setActivityName(angels.name())
                    grandpaRole.setFlags(i)
                    getGrandpaActor().goThenRun(grandpaRole)
                }
            }
        }
    }

    /**
     * Waits for grandpa and then grandma, interrupts both, and runs setup before the activity name
     * is read. Both locked roles are queued with perform, grandma's before grandpa's.
     */
    fun startSnowball(i: UInt = 0u) {
        getGrandpaActor().whenReady {
            getGrandmaActor().whenReady {
                getGrandpaActor().interrupt()
                getGrandmaActor().interrupt()
                val snowball = SnowballInteraction(getGrandpaActor(), getGrandmaActor())
                snowball.setup()
                getGrandpaActor().activity = snowball.name()
                getGrandpaActor().setInteraction(snowball)
                val grandmaRole = HumanRoleScript(snowball.GrandmaRole())
                grandmaRole.setActivityName(snowball.name())
                grandmaRole.setFlags(i)
                grandmaRole.setLocked(true)
                getGrandmaActor().goThenRun(grandmaRole)
                val grandpaRole = HumanRoleScript(snowball.GrandpaRole())
                grandpaRole.setActivityName(snowball.name())
                grandpaRole.setFlags(i)
                grandpaRole.setLocked(true)
                getGrandpaActor().goThenRun(grandpaRole)
            }
        }
    }

    /**
     * Waits only on grandma, yet interrupts both grandma and grandpa. The sled ride runs on
     * grandpa, starting from levelId, and the script always receives flags 1u.
     */
    fun startSledRide(levelId: SpotKind = SpotKind.UNDEF, i: UInt = 0u) {
        getGrandmaActor().whenReady {
            getGrandpaActor().interrupt()
            getGrandmaActor().interrupt()
            val script = GrandpaSledRideScript()
            script.setLevelId(levelId)
            script.setFlags(1u)
            getGrandpaActor().goThenRun(script)
        }
    }

    /**
     * Follows the same steps as snowball, except that grandpa's role goes through performNow while
     * grandma's goes through perform.
     */
    fun queuePattyCake(i: UInt = 0u) {
        getGrandpaActor().whenReady {
            getGrandmaActor().whenReady {
                getGrandpaActor().interrupt()
                getGrandmaActor().interrupt()
                val pattyCake = PattyCakeInteraction(getGrandpaActor(), getGrandmaActor())
                pattyCake.randomizeVariant()
                getGrandpaActor().run { exitActivity(); goingActivity = pattyCake.name() }
                getGrandpaActor().setInteraction(pattyCake)
                val grandmaRole = HumanRoleScript(pattyCake.GrandmaRole())
                grandmaRole.setActivityName(pattyCake.name())
                grandmaRole.setFlags(i)
                grandmaRole.setLocked(true)
                getGrandmaActor().goThenRun(grandmaRole)
                val grandpaRole = HumanRoleScript(pattyCake.GrandpaRole())
                grandpaRole.setActivityName(pattyCake.name())
                grandpaRole.setFlags(i)
                grandpaRole.setLocked(true)
                getGrandpaActor().cleanRun(grandpaRole)
            }
        }
    }

    /**
     * Queues the script on grandpa with no whenReady wait and no interrupt; only the flags are set
     * first. The bike and football helpers below work the same way.
     */
    private fun queueGrandpaButterfly(i: UInt) {
        val script = GrandpaButterflyScript()
        script.setFlags(i)
        getGrandpaActor().goThenRun(script)
    }

    private fun queueGrandpaBike(i: UInt) {
        val script = GrandpaBikeScript()
        script.setFlags(i)
        getGrandpaActor().goThenRun(script)
    }

    /**
     * Same shape as snowball: wait for grandpa then grandma, interrupt both, run setup, and queue
     * both locked roles with perform, grandma first.
     */
    fun queuePhoto(i: UInt = 0u) {
        getGrandpaActor().whenReady {
            getGrandmaActor().whenReady {
                getGrandpaActor().interrupt()
                getGrandmaActor().interrupt()
                val photo = PhotoInteraction(getGrandpaActor(), getGrandmaActor())
                photo.randomize()
                getGrandpaActor().run { exitActivity(); goingActivity = photo.name() }
                getGrandpaActor().setInteraction(photo)
                val grandmaRole = HumanRoleScript(photo.GrandmaRole())
                grandmaRole.setActivityName(photo.name())
                grandmaRole.setFlags(i)
                grandmaRole.setLocked(true)
                getGrandmaActor().goThenRun(grandmaRole)
                val grandpaRole = HumanRoleScript(photo.GrandpaRole())
                grandpaRole.setActivityName(photo.name())
                grandpaRole.setFlags(i)
                grandpaRole.setLocked(true)
                getGrandpaActor().goThenRun(grandpaRole)
            }
        }
    }

    private fun queueGrandpaFootball(i: UInt) {
        val script = GrandpaFootballScript()
        script.setFlags(i)
        getGrandpaActor().goThenRun(script)
    }

    /**
     * Waits only on the pig and interrupts it. The game script is built from a
     * FootballWalkerAction that wraps the pig, together with this dispatcher and the flags.
     */
    private fun queuePigFootball(i: UInt) {
        getPigActor().whenReady {
            getPigActor().interrupt()
            val context = FootballWalkerAction(getPigActor())
            getPigActor().runScript(PlayerWalkTask(this, context, i.toInt()))
        }
    }

    /**
     * Interrupts the cat at once, without waiting for it to be ready, and starts the boots
     * scenario facing a random direction. Like the roof helper, it uses startScript.
     */
    private fun queueCatBoots(i: UInt) {
        getCatActor().interrupt()
        val script = ScenarioScript(BootsScenario.Builder(Direction.random()))
        script.setFlags(i)
        getCatActor().startScript(script)
    }

    /**
     * Waits for both cats and interrupts both, but only the first cat is shown, positioned and
     * given the fight script. The second cat is left interrupted.
     */
    private fun queueCatFight(i: UInt) {
        getCatActor().whenReady {
            getCatSecondActor().whenReady {
                getCatActor().interrupt()
                getCatSecondActor().interrupt()
                getCatActor().show()
                getCatActor().setLevel(SpotKind.ABOVE_ROAD)
                getCatActor().direction = 2
                // With MpLogger.rd set the cat starts at worldX 0f; otherwise it starts at 400f.
                // In both cases it is on ABOVE_ROAD, facing direction 2.
                if (MpLogger.rd) {
                    getCatActor().worldX = 0f
                } else {
                    getCatActor().worldX = 400f
                }
                val script = CatScript(getCatActor())
                // startFight is called before the flags are set and before the script runs.
                script.startFight()
                script.setFlags(i)
                getCatActor().runScript(script)
            }
        }
    }

    /**
     * Takes no flags and sets none on CatButterflyScript. The cat goes below the road, faces a
     * random direction, and has its vertical offset put back to 0f, which undoes values such as
     * the -300f used by the swing setup.
     */
    private fun queueCatButterfly() {
        getCatActor().whenReady {
            getCatActor().interrupt()
            getCatActor().show()
            getCatActor().setLevel(SpotKind.BELOW_ROAD)
            getCatActor().direction = Direction.random()
            getCatActor().worldY = 0f
            getCatActor().runScript(CatButterflyScript())
        }
    }

    /**
     * Waits for grandpa and then the dog, interrupts both, and puts the dog on ABOVE_ROAD before
     * the sausage interaction runs setup. Grandpa holds the activity "dog_eats_sausage" and the
     * interaction.
     */
    private fun queueSausage(i: UInt) {
        getGrandpaActor().whenReady {
            getDogActor().whenReady {
                getGrandpaActor().interrupt()
                getDogActor().interrupt()
                getDogActor().setLevel(SpotKind.ABOVE_ROAD)
                val l = SausageInteraction(getGrandpaActor(), getDogActor())
                l.setup()
                getGrandpaActor().run { exitActivity(); goingActivity = "dog_eats_sausage" }
                getGrandpaActor().setInteraction(l)
                // When the lowest flag bit is set, for example 1u from runActivity, the dog
                // stands, takes the activity itself, is shown, and runs the entering script. When
                // the bit is clear, for example 0u, the dog faces away from the interaction's
                // direction, moves to the interaction's level, and waits.
                if ((i and 1u) != 0u) {
                    getDogActor().pose = ActorPose.STAND
                    getDogActor().run { exitActivity(); goingActivity = "dog_eats_sausage" }
                    getDogActor().show()
                    val s = SausageTask(l, i.toInt(), this, "dog_eats_sausage")
                    getDogActor().runScript(s)
                } else {
                    getDogActor().pose = ActorPose.STAND
                    getDogActor().direction = Direction.opposite(l.direction())
                    getDogActor().setLevel(l.level())
                    val s = SausageCheckTask("dog_eats_sausage")
                    getDogActor().runScript(s)
                }
                // The block after grandpa's role calls finishActivity on grandpa, which ends the
                // activity set above.
                getGrandpaActor().runScript(HumanRoleScript(l.GrandpaRole()).also {
                    it.setFlags(i)
                }) {
                    getGrandpaActor().resetActivityIfNeeded()
                }
            }
        }
    }

    /**
     * Starts the activity [activityId] for the actor named [actorName].
     * Returns false when the activity is unknown.
     */
    fun runActivity(actorName: String?, activityId: String?): Boolean {
        // A null activityId returns false before any matching. A null actorName is allowed; it
        // simply matches none of the actor-specific branches.
        if (activityId == null) return false;
        // Any id listed below makes the method return true, even when actorName matches no branch
        // inside that case and nothing starts. Only the else case returns false.
        when (activityId) {
            "1" -> {
                p("1")
            }

            "2" -> {
                p("2")
                // The Boolean returned by tryStartActivity is not checked here, so this case
                // returns true even when grandma refuses.
                getGrandmaActor().requestActivity("activity_mermaid")
            }

            "axe" -> {
                // Several cases queue their script straight onto the actor with perform, without a
                // whenReady wait or an interrupt. Waiting, if any, is left to the actor.
                getGrandpaActor().goThenRun(GrandpaAxeScript())
            }

            "ski" -> {
                if (actorName == "grandpa") {
                    val cs = GrandpaSkiScript()
                    cs.setFlags(1u)
                    getGrandpaActor().goThenRun(cs)
                } else if (actorName == "grandma") {
                    val cs = GrandmaSkiScript()
                    cs.setFlags(1u)
                    getGrandmaActor().goThenRun(cs)
                }
            }

            "cup" -> {
                if (actorName == "grandpa") {
                    val cs = GrandpaCupScript()
                    cs.setFlags(3u)
                    getGrandpaActor().goThenRun(cs)
                } else if (actorName == "grandma") {
                    val cs = GrandmaCupScript()
                    // Grandpa's cup script always gets flags 3u. Grandma's gets 3u only when
                    // MpLogger.rd is not set; otherwise setFlags is not called.
                    if (!MpLogger.rd) cs.setFlags(3u)
                    getGrandmaActor().goThenRun(cs)
                }
            }

            "sled" -> {
                // Random.nextFloat() returns a value in [0, 1), so grandma and the pig are each
                // chosen about half the time as the partner passed to the sled script.
                val knight = if (Random.nextFloat() < 0.5f) getGrandmaActor() else getPigActor()
                val cs = GrandpaSledScript(knight)
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "dog" -> {
                // Unlike most dog cases, this one interrupts the dog at once and restarts its
                // routine without waiting for readiness.
                getDogActor().interrupt()
                getDogActor().scheduleBoneScript()
            }

            "moroz" -> getMorozActor().whenReady {
                val script = MorozScript()
                script.setWalkIn(true)
                script.setFlags(1u)
                getMorozActor().runScript(script)
            }

            "rocket" -> getTractorActor().whenReady {
                // The tractor is waited on but not interrupted. Only the pig is interrupted before
                // the rocket script starts.
                getPigActor().whenReady {
                    getPigActor().interrupt()
                    getPigActor().runScript(PigRocketScript())
                }
            }

            "bike" -> {
                if (actorName == "grandpa") {
                    // Any car on the road is interrupted before grandpa rides; when the road has
                    // no car, the null-checked call skips it. Other actor names start nothing here
                    // but still return true.
                    val _car = arena.levelModel.road().car()
                    _car?.interrupt()
                    queueGrandpaBike(1u)
                }
            }

            "mona" -> getGrandpaActor().whenReady {
                getGrandmaActor().whenReady {
                    getGrandpaActor().interrupt()
                    getGrandmaActor().interrupt()
                    // Grandma's pose starts before grandpa's painting. Both scripts use performNow
                    // with flags 3u, and the painting uses variant 1.
                    val pose = GrandmaPoseScript()
                    pose.setFlags(3u)
                    getGrandmaActor().cleanRun(pose)
                    val paint = GrandpaPaintScript(1)
                    paint.setFlags(3u)
                    getGrandpaActor().cleanRun(paint)
                }
            }

            "pigeon" -> spawnBird(Chance.pickAny(arrayOf("pigeon")))

            "tree" -> getGrandpaActor().whenReady {
                getGrandpaActor().interrupt()
                // Frees the test holder by interrupting its occupant, if any, before grandpa's
                // tree script runs with performNow.
                getTestActorHolder().occupant()?.interrupt()
                val script = GrandpaTreeScript()
                script.setFlags(1u)
                getGrandpaActor().cleanRun(script)
            }

            "firefly" -> {
                // Each call creates a new insect, adds it to the scene, and then starts its
                // flight. Repeated calls add more insects; none is reused.
                val _firefly = Insect(arena, Insect.Kind.FIREFLY)
                getScene().addChild(_firefly)
                _firefly.startScript(InsectFlightScript())
            }

            "cart" -> getGrandpaActor().whenReady {
                getGrandpaActor().interrupt()
                getHorseActor().whenReady {
                    getHorseActor().interrupt()
                    val script = HorseCartScript()
                    script.setActor(getHorseActor())
                    // pickLevel runs before the level is read. Only when the chosen level is ROAD
                    // is the road's car interrupted. The tractor and pig_ski cases use the same
                    // check.
                    script.pickLevel()
                    script.setFlags(1u)
                    if (script.level() == SpotKind.ROAD) {
                        arena.levelModel.road().car()?.interrupt()
                    }
                    getHorseActor().runScript(script)
                }
            }

            "clew" -> queueClew(1u)

            "crow" -> spawnBird(Chance.pickAny(arrayOf("crow", "magpie")))

            "fish" -> {
                val cs: ScriptArenaActor
                // The season id is compared with "winter". Only an exact match selects ice
                // fishing; every other value uses ordinary fishing. Either script then gets flags
                // 1u.
                if (getContextHolder().getContext().getSeasonInfo().getSeasonId() == "winter") {
                    cs = GrandpaIceFishingScript()
                } else {
                    cs = GrandpaFishingScript()
                }
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "test_grandma" -> getGrandmaActor().whenReady {
                getGrandmaActor().interrupt()
                getGrandmaActor().runScript(GrandmaTestScript())
            }

            "test_dog" -> getDogActor().whenReady {
                getDogActor().interrupt()
                getDogActor().runScript(DogTestScript())
            }

            "ufo_alien" -> getUfoActor().whenReady {
                getUfoActor().runScript(UfoAlienScript())
            }

            "stork" -> getStorkFactory().nest().whenReady {
                getStorkFactory().nest().start()
                getStorkFactory().firstStork().startScript(StorkArriveScript(getStorkFactory()))
                getStorkFactory().secondStork().startScript(StorkFollowScript(getStorkFactory()))
            }

            "baba_yaga" -> getBabaYagaActor().whenReady {
                getBabaYagaActor().runScript(BabaYagaScript())
            }

            "dog_under_snow" -> getDogActor().whenReady {
                getDogActor().interrupt()
                getDogActor().show()
                getDogActor().direction = Direction.random()
                getDogActor().setLevel(SpotKind.ABOVE_ROAD)
                // The dog is placed 50 units in from the edge behind it. For example, with a
                // directionSign of 1 and an edgeX of -1000f on the opposite side, worldX becomes
                // -950f.
                getDogActor().worldX = getDogActor().edgeX(Direction.opposite(getDogActor().direction)) +
                    getDogActor().directionSign * 50f
                getDogActor().runScript(DogSnowScript())
            }

            "grandpa_swim" -> getGrandpaActor().goThenRun(GrandpaSwimScript())

            "horse_run" -> {
                // The horse is interrupted before the whenReady wait rather than inside it, which
                // is the reverse of the other horse cases.
                getHorseActor().interrupt()
                getHorseActor().whenReady {
                    getHorseActor().setLevel(WeightedChoice(*arrayOf(0.5f to SpotKind.ROAD)).pick())
                    getHorseActor().placeRandomly()
                    // The gait is one of three strings picked by Chance.pickOne. The script is
                    // limited to a distance of 1200f.
                    val gait = Chance.pickOne(arrayOf("run", "trot", "canter"))
                    val script = GaitScript(gait)
                    script.setFlags(1u)
                    script.setDistance(1200f)
                    getHorseActor().runScript(script)
                }
            }

            "human_skin" -> {
                if (actorName == "grandpa") {
                    getGrandpaActor().switchToNextSkin()
                } else if (actorName == "grandma") {
                    getGrandmaActor().switchToNextSkin()
                }
            }

            "scythe" -> getGrandpaActor().goThenRun(GrandpaScytheScript())

            "test_pig" -> getPigActor().whenReady {
                getPigActor().runScript(PigTestScript())
            }

            "test_cat" -> getCatActor().whenReady {
                getCatActor().interrupt()
                getCatActor().runScript(CatTestScript())
            }

            "duck" -> {
                val cs = GrandpaDuckScript()
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "bench" -> {
                // The sit script's number picks the variant: bench uses 0, guitar 1, balalayka 2
                // and book 3, all with flags 1u.
                val cs = GrandpaSitScript(0)
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "kite" -> getGrandpaActor().goThenRun(GrandpaKiteScript())

            "coffee_cup" -> getPigActor().whenReady {
                getPigActor().interrupt()
                val script = PigCoffeeScript()
                script.setFlags(1u)
                getPigActor().runScript(script)
            }

            "test_cow" -> getCowActor().whenReady {
                getCowActor().runScript(CowTestScript())
            }

            "balalayka" -> {
                val cs = GrandpaSitScript(2)
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "pig_bath" -> getPigActor().whenReady {
                // The road car is interrupted first, and the pig is put in the "fun" mood before
                // its puddle script runs. This case differs from "pig_puddle" only in calling
                // setBathRequested(true).
                arena.levelModel.road().car()?.interrupt()
                getPigActor().interrupt()
                getPigActor().setMood("fun")
                val script = PigPuddleScript()
                script.setBathRequested(true)
                script.setFlags(1u)
                getPigActor().runScript(script)
            }

            "yoga" -> {
                // Yoga is workout variant 2. The "workout" case below picks a variant from 0 to 2.
                val cs = GrandpaWorkoutScript(2)
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "snowman" -> {
                val cs = GrandpaSnowmanScript()
                cs.setFlags(3u)
                getGrandpaActor().goThenRun(cs)
            }

            "horse" -> getHorseActor().whenReady {
                getHorseActor().interrupt()
                // The horse goes to the pasture level, stops wandering, and is placed randomly
                // before its walk is built.
                getHorseActor().setLevel(getLevelModel().pasture().id())
                getHorseActor().setWandering(false)
                getHorseActor().placeRandomly()
                getHorseActor().direction = Direction.random()
                val walk = HorseWalkScript()
                // The target lies 200f to 400f ahead in the horse's facing direction. For example,
                // from worldX 100f with a sign of 1 and a range pick of 300f, the horse runs to
                // 400f.
                val goTo = GoToScript(
                    getHorseActor().worldX +
                        Direction.sign(getHorseActor().direction) * Chance.range(200f, 400f)
                )
                goTo.setRunning(true)
                walk.add(goTo)
                getHorseActor().runScript(walk)
            }

            "snowball" -> startSnowball(1u)

            "pair_figure_skate" -> queueGrandpaSkate(1u)

            "sparrow" -> {
                // Without winter there are three kinds, each with a chance of 1/3. In winter
                // "bullfinch" is added, and each kind has a chance of 1/4. The list is never
                // empty, so random does not throw.
                val vals = mutableListOf("sparrow", "nuthatch", "tit")
                if (getContextHolder().getContext().getSeasonInfo().getSeasonId() == "winter") vals.add("bullfinch")
                spawnBird(vals.random(Random))
            }

            "watering_can" -> getGrandmaActor().whenReady {
                getGrandmaActor().interrupt()
                val script = GrandmaWateringScript()
                script.setFlags(1u)
                getGrandmaActor().runScript(script)
            }

            "butterfly" -> {
                // The grandpa check and the cat check form one if-else chain. The cat gets its
                // own butterfly script, and every other name, including null, spawns a free-flying
                // insect.
                if (actorName == "grandpa") queueGrandpaButterfly(1u)
                else if (actorName == "cat") {
                    queueCatButterfly()
                } else {
                    val _butterfly = Insect(
                        arena,
                        if (getButterflyFactory().isNight()) Insect.Kind.MOTH else Insect.Kind.BUTTERFLY
                    )
                    getScene().addChild(_butterfly)
                    _butterfly.startScript(InsectFlightScript())
                }
            }

            "figure_skate" -> {
                if (actorName == "grandpa") {
                    val cs = GrandpaSkateScript()
                    cs.setFlags(1u)
                    getGrandpaActor().goThenRun(cs)
                } else if (actorName == "grandma") {
                    val cs = GrandmaSkateScript()
                    cs.setFlags(1u)
                    getGrandmaActor().goThenRun(cs)
                }
            }

            "milk" -> getGrandmaActor().goMilking()

            "pullups" -> getTestActorHolder().equipment().whenReady {
                // Waits for the test holder's equipment and frees it by interrupting its occupant
                // before grandpa's pullups are queued.
                arena.testActorHolder.occupant()?.interrupt()
                val script = GrandpaPullupsScript()
                script.setFlags(1u)
                getGrandpaActor().goThenRun(script)
            }

            "cat" -> {
                getCatActor().interrupt()
                getCatActor().startIdleScript()
            }

            "turns" -> getGrandpaActor().goThenRun(GrandpaTurnsScript())

            "bone" -> getDogActor().whenReady {
                getDogActor().interrupt()
                getDogActor().show()
                getDogActor().setLevel(SpotKind.ABOVE_ROAD)
                // The dog faces direction 1 or 2 with equal chance.
                getDogActor().direction = if (Random.nextBoolean()) 1 else 2
                // The dog is placed 40 units behind the centre of its view range, relative to the
                // way it faces. For example, with a centre of 0f and a sign of 1, worldX becomes
                // -40f.
                getDogActor().worldX = getDogActor().viewRange().center() -
                    Direction.sign(getDogActor().direction) * 40f
                val script = DogDigScript()
                // The treasure is chosen uniformly from four names before the dig script starts.
                script.setTreasure(Chance.pickOne(arrayOf("bone", "dinoSkull", "helmet", "chest")))
                getDogActor().runScript(script)
            }

            "cat_boots" -> queueCatBoots(1u)

            "cat_fight" -> queueCatFight(1u)

            "photo" -> queuePhoto(1u)

            "mushroom" -> getGrandpaActor().goThenRun(GrandpaMushroomScript())

            "mermaid" -> {
                val cs = GrandpaFishingScript()
                cs.setFlags(1u)
                cs.introRequested = true
                getGrandpaActor().goThenRun(cs)
            }

            "cat_under_snow" -> getCatActor().whenReady {
                getCatActor().interrupt()
                getCatActor().show()
                getCatActor().direction = Direction.random()
                getCatActor().setLevel(SpotKind.ABOVE_ROAD)
                getCatActor().worldX = getCatActor().edgeX(Direction.opposite(getCatActor().direction)) +
                    getCatActor().directionSign * 50f
                // With MpLogger.rd set, the edge placement computed just above is overwritten by a
                // fixed direction of 2 and a fixed position of x -700f, z 900f.
                if (MpLogger.rd) {
                    getCatActor().direction = 2
                    getCatActor().worldX = -700f
                    getCatActor().worldZ = 900f
                }
                getCatActor().runScript(CatSnowScript())
            }

            "grandma_yoga" -> {
                val cs = GrandmaYogaScript()
                cs.setFlags(1u)
                getGrandmaActor().goThenRun(cs)
            }

            "sugar" -> queueGrandpaSausage(1u)

            "sled_ride" -> startSledRide(SpotKind.ROAD, 1u)

            "stork_baby" -> getStorkFactory().firstStork().startScript(StorkCarryScript(true))

            "cow" -> getCowActor().whenReady {
                getCowActor().interrupt()
                // The cow is moved onto the road and placed randomly there before walking with
                // flags 1u. The road car is not interrupted in this case.
                getCowActor().setLevel(SpotKind.ROAD)
                getCowActor().placeRandomly()
                val script = CowWalkScript()
                script.setFlags(1u)
                getCowActor().runScript(script)
            }

            "football" -> {
                // Grandpa and the pig each have their own football helper; any other actor name
                // does nothing but still returns true.
                if (actorName == "grandpa") {
                    queueGrandpaFootball(1u)
                } else if (actorName == "pig") {
                    queuePigFootball(1u)
                }
            }

            "santa" -> getSantaActor().whenReady {
                val script = SantaScript()
                script.setArriving(true)
                script.setFlags(1u)
                getSantaActor().runScript(script)
            }

            "snow_angels" -> startSnowAngels(1u)

            "witch" -> getWitchActor().whenReady {
                getWitchActor().runScript(WitchScript())
            }

            "ufo_flight" -> getUfoActor().whenReady {
                getUfoActor().runScript(UfoFlightScript())
            }

            "cow_figure_skate" -> getCowActor().whenReady {
                getCowActor().interrupt()
                getCowActor().show()
                val script = CowSkateScript()
                script.setFlags(1u)
                getCowActor().runScript(script)
            }

            "patty_cake" -> queuePattyCake(1u)

            "grandma_swim" -> {
                val cs = GrandmaSwimScript()
                cs.setFlags(1u)
                getGrandmaActor().goThenRun(cs)
            }

            "artist" -> {
                val vals = mutableListOf(0)
                // The painting variant is always 0 outside winter. In winter it is 0 or 2 with
                // equal chance.
                if (getContextHolder().getContext().getSeasonInfo().getSeasonId() == "winter") vals.add(2)
                val cs = GrandpaPaintScript(vals.random(Random))
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "pig_ski" -> getTractorActor().whenReady {
                getPigActor().whenReady {
                    getPigActor().interrupt()
                    val script = TractorScript()
                    script.setActor(getTractorActor())
                    script.pickLevel()
                    script.setFlags(1u)
                    // Tractor cases share the same level check. Here the pig is interrupted and
                    // the tractor script is given variant 4.
                    script.setVariant(4)
                    if (script.level() == SpotKind.ROAD) {
                        arena.levelModel.road().car()?.interrupt()
                    }
                    getTractorActor().runScript(script)
                }
            }

            "grandma_cat_play" -> queueGrandmaCatPlay(1u)

            "kennel" -> getDogActor().whenReady {
                getDogActor().interrupt()
                getDogActor().show()
                val script = KennelScript()
                script.started = false
                getDogActor().runScript(script)
            }

            "test_horse" -> getHorseActor().whenReady {
                getHorseActor().runScript(HorseTestScript())
            }

            "sausage" -> queueSausage(1u)

            "pig_puddle" -> getPigActor().whenReady {
                arena.levelModel.road().car()?.interrupt()
                getPigActor().interrupt()
                getPigActor().setMood("fun")
                val script = PigPuddleScript()
                script.setFlags(1u)
                getPigActor().runScript(script)
            }

            "dog_play" -> queueDogPlay(1u)

            "bucket" -> getGrandpaActor().goThenRun(GrandpaBucketScript())

            "cat_roof" -> queueCatRoof(1u)

            "dragon" -> {
                // The kind is set before the wait, while "gorynych" below sets it inside the wait.
                // Both then run the same DragonScript.
                getDragonActor().setKind("dragon")
                getDragonActor().whenReady {
                    getDragonActor().runScript(DragonScript())
                }

            }

            "gorynych" -> getDragonActor().whenReady {
                getDragonActor().setKind("zmey")
                getDragonActor().runScript(DragonScript())
            }

            "cow_herd" -> getPigActor().whenReady {
                getCowActor().whenReady {
                    // Both the pig and the cow are waited on, but only the pig is interrupted. The
                    // road car is cleared, and the herd is started on ROAD in a random direction.
                    getPigActor().interrupt()
                    val level = SpotKind.ROAD
                    arena.levelModel.road().car()?.interrupt()
                    arena.coopField.startLevel(true, Direction.random(), level)
                }
            }

            "ufo_cat" -> getUfoActor().whenReady {
                getCatActor().whenReady {
                    getUfoActor().interrupt()
                    getCatActor().interrupt()
                    getCatActor().show()
                    // The cat goes to the ground level at worldX 0f, facing a random way.
                    // startAbduction runs on the script after its actor is set and before runScript.
                    getCatActor().setLevel(getLevelModel().ground().id())
                    getCatActor().worldX = 0f
                    getCatActor().direction = Direction.random()
                    val script = CatScript()
                    script.actor = getCatActor()
                    script.startAbduction()
                    getCatActor().runScript(script)
                }
            }

            "ufo_cow" -> getUfoActor().whenReady {
                getCowActor().whenReady {
                    getUfoActor().interrupt()
                    getCowActor().interrupt()
                    getCowActor().setLevel(getLevelModel().road().id())
                    getCowActor().setLifted(true)
                    getCowActor().show()
                    getCowActor().direction = Direction.random()
                    // grow is called with the cow's negated width, which narrows the walk range
                    // before Chance.inSpan picks a starting x inside it. The cow is marked lifted
                    // before it is shown.
                    val span = getCowActor().walkRange()
                    span.grow(-getCowActor().width)
                    getCowActor().worldX = Chance.inSpan(span)
                    val script = CowUfoScript()
                    script.setActor(getCowActor())
                    script.setAbducted(true)
                    getCowActor().runScript(script)
                }
            }

            "ufo_dog" -> getUfoActor().whenReady {
                getDogActor().whenReady {
                    getUfoActor().interrupt()
                    getDogActor().interrupt()
                    getDogActor().show()
                    // Set up in the same way as the cat abduction: ground level, worldX 0f, a
                    // random direction, and prepareUfo before the script runs.
                    getDogActor().setLevel(getLevelModel().ground().id())
                    getDogActor().worldX = 0f
                    getDogActor().direction = Direction.random()
                    val script = DogUfoScript()
                    script.setActor(getDogActor())
                    script.prepareUfo()
                    getDogActor().runScript(script)
                }
            }

            "mouse" -> {
                // The mouse, the bug and the dragonfly cases each create a new creature from its
                // factory, add it to the scene, and start its script. The mouse script receives
                // the factory's home.
                val _mouse = Mouse(getMouseFactory())
                getScene().addChild(_mouse)
                _mouse.startScript(MouseScript(getMouseFactory().home()))
            }

            "bug" -> {
                val _bug = Bug(getBugFactory())
                getScene().addChild(_bug)
                _bug.startScript(BugScript())
            }

            "dragonfly" -> {
                val _dragonfly = Dragonfly(getDragonflyFactory())
                getScene().addChild(_dragonfly)
                _dragonfly.startScript(DragonflyScript())
            }

            "grandma" -> {
                // Interrupts grandma and restarts her routine right away; the grandpa case below
                // does the same for grandpa.
                getGrandmaActor().interrupt()
                getGrandmaActor().startGrandmaRoutine()
            }

            "grandpa" -> {
                getGrandpaActor().interrupt()
                getGrandpaActor().startGrandpaRoutine()
            }

            "bunny_easter" -> {
                // Wandering is enabled before the bunny is ready. It is added to the scene only
                // inside the callback, after it has been given a level and placed.
                val _bunny_easter = Bunny(getBunnyFactory())
                _bunny_easter.setWandering(true)
                _bunny_easter.whenReady {
                    // The callback argument is cast to Bunny. A value of any other type would make
                    // the cast throw ClassCastException.
                    it as Bunny
                    // A level is chosen uniformly from all the level model's levels. Kotlin's
                    // random throws NoSuchElementException if that list is empty.
                    it.setLevel(getLevelModel().levels().random(Random).id())
                    it.placeOnLevel()
                    getScene().addChild(it)
                    it.runScript(BunnyScript())
                }
            }

            "ufo_grandpa" -> getUfoActor().whenReady {
                getGrandpaActor().whenReady {
                    getUfoActor().interrupt()
                    getGrandpaActor().interrupt()
                    getGrandpaActor().show()
                    // Grandpa is moved to the position of the path data's first point before the
                    // abduction is prepared.
                    getGrandpaActor().setWorldPositionXZ(getPathData().getNode(0).position)
                    getGrandpaActor().direction = Direction.random()
                    val script = GrandpaUfoScript()
                    script.setActor(getGrandpaActor())
                    script.prepareAbduction()
                    getGrandpaActor().runScript(script)
                }
            }

            "tamburin" -> {
                val cs = GrandpaTambourineScript()
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "guitar" -> {
                val cs = GrandpaSitScript(1)
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "swings" -> {
                // Grandpa and grandma both start the same shared pair swing. The cat gets its own
                // scenario, and other names start nothing.
                when (actorName) {
                    "grandpa", "grandma" -> queueGrandpaSwing(1u)

                    "cat" -> queueCatSwing(1u)
                }
            }

            "tractor" -> getTractorActor().whenReady {
                val script = TractorScript()
                script.setActor(getTractorActor())
                script.pickLevel()
                script.setFlags(1u)
                if (script.level() == SpotKind.ROAD) {
                    arena.levelModel.road().car()?.interrupt()
                }
                getTractorActor().runScript(script)
            }

            "sunbathe" -> {
                val cs = GrandpaSunbatheScript()
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "test_grandpa" -> getGrandpaActor().whenReady {
                getGrandpaActor().interrupt()
                getGrandpaActor().runScript(GrandpaTestScript())
            }

            "book" -> {
                val cs = GrandpaSitScript(3)
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "spade" -> {
                val cs = GrandpaSpadeScript()
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "workout" -> {
                // Random.nextInt(3) yields 0, 1 or 2, each with a chance of 1/3, as the workout
                // variant.
                val cs = GrandpaWorkoutScript(Random.nextInt(3))
                cs.setFlags(1u)
                getGrandpaActor().goThenRun(cs)
            }

            "pig_chase" -> getPigActor().whenReady {
                // Only the pig is interrupted. Grandpa's chase is queued with perform after the
                // pig is ready.
                getPigActor().interrupt()
                getGrandpaActor().goThenRun(GrandpaPigChaseScript())
            }

            else -> return false
        }
        return true
    }

    /**
     * Reached through the "sugar" id. It builds a SugarInteraction but records the activity under
     * the name "dog_eats_sausage", which matches the sausage helper.
     */
    private fun queueGrandpaSausage(i: UInt) {
        getGrandpaActor().whenReady {
            getDogActor().whenReady {
                getGrandpaActor().interrupt()
                getDogActor().interrupt()
                getDogActor().setLevel(SpotKind.ABOVE_ROAD)
                val sugar = SugarInteraction(getGrandpaActor(), getDogActor())
                sugar.setup()
                getGrandpaActor().run { exitActivity(); goingActivity = "dog_eats_sausage" }
                getGrandpaActor().setInteraction(sugar)
                // The dog's facing is set before the branch, so it faces away from the
                // interaction's direction in both cases, unlike the sausage helper, where only the
                // waiting branch turns it.
                getDogActor().direction = Direction.opposite(sugar.direction())
                // A set lowest bit makes the dog visible, gives it the activity, and starts the
                // entering script with the flags and this dispatcher. A clear bit leaves it
                // waiting.
                if ((i and 1u) != 0u) {
                    getDogActor().show()
                    getDogActor().run { exitActivity(); goingActivity = "dog_eats_sausage" }
                    getDogActor().runScript(SugarTask(sugar, i.toInt(), this, "dog_eats_sausage"))
                } else {
                    getDogActor().runScript(SugarCheckTask("dog_eats_sausage"))
                }
                // The block after grandpa's role calls finishActivity on grandpa, which ends the
                // activity set above.
                getGrandpaActor().runScript(HumanRoleScript(sugar.GrandpaRole()).also {
                    it.setFlags(i)
                }) {
                    getGrandpaActor().resetActivityIfNeeded()
                }
            }
        }
    }

    /**
     * Public, with flags defaulting to 0u. Unlike the other pair helpers, grandma also receives
     * the activity name directly, and her role is wrapped in a sequence script so that it can be
     * delayed.
     */
    fun queueGrandpaSkate(i: UInt = 0u) {
        getGrandpaActor().whenReady {
            getGrandmaActor().whenReady {
                getGrandpaActor().interrupt()
                getGrandmaActor().interrupt()
                val skate = PairSkateInteraction(getGrandpaActor(), getGrandmaActor())
                getGrandpaActor().run { exitActivity(); activity = skate.name() }
                getGrandpaActor().setInteraction(skate)
                getGrandmaActor().run { exitActivity(); activity = skate.name() }
                val sequence = GrandmaSequenceScript()
                sequence.setActor(getGrandmaActor())
                // With the lowest bit clear, for example i = 0u where 0u and 1u equals 0u, the
                // sequence gets setDelay(3000L) before grandma's role. From runActivity, i is 1u,
                // so no delay is set.
                if ((i and 1u) == 0u) {
                    sequence.setDelay(3000L)
                }
                val grandmaRole = HumanRoleScript(skate.GrandmaRole())
                grandmaRole.setActivityName(skate.name())
                grandmaRole.setFlags(i)
                sequence.add(grandmaRole)
                getGrandmaActor().runScript(sequence)
                // Outfits are changed after grandma's sequence has started and before grandpa's
                // role is queued with perform.
                getGrandpaActor().clothSkin = "cloth/sport2"
                getGrandmaActor().clothSkin = "skater"
                val grandpaRole = HumanRoleScript(skate.GrandpaRole())
                grandpaRole.setActivityName(skate.name())
                grandpaRole.setFlags(i)
                getGrandpaActor().goThenRun(grandpaRole)
            }
        }
    }

    // Creates a bird of the given kind and releases it once it is ready.
    private fun spawnBird(kind: String) {
        // The bird is made visible and added to the scene before pickSpot chooses where it goes,
        // and its flight starts before the tracking check. Only birds whose isTracked returns true
        // are handed back to the factory's track.
        Bird(getBirdFactory(), kind).whenReady { bird ->
            bird as Bird
            bird.show()
            getScene().addChild(bird)
            bird.pickSpot()
            bird.runScript(BirdFlightScript())
            if (bird.isTracked()) {
                getBirdFactory().track(bird)
            }
        }
    }

    /*
     * Groups the scene scripts for three activities, which all share one shape. A check script changes
     * the actor's activity and throws if the change is refused. A main script queues the scene's eat
     * action and then a wait script. The wait script keeps the scene attached until the grandpa actor
     * leaves the same activity, and the main script's completion block then finishes the actor's
     * activity. All scripts read grandpaActor and pigActor from the shared dispatcher, and a separate
     * arena script places the pig for a football walk.
     *
     * Scripts for the sausage, stick and sugar activities.
     */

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
            addCommand(ScriptAction(scene.WalkToFood()))
            addScript(SausageWaitTask(mask, scene, dispatcher, activityName)) {
                spineActor.resetActivityIfNeeded()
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
            actionMask = mask
        }
        override fun onStart() {
            // The scene is attached before enterGoingActivity2 is called. No step in onStart ends
            // this script, so it only ends from onIdle.
            scene.attach(this)
            spineActor.enterGoingActivity()
        }
        override fun onIdle() {
            // Each idle check keeps the script alive while grandpa's activity still matches
            // activityName. The first check after grandpa switches calls finish(), which lets
            // SausageTask finish the actor's activity.
            if (!dispatcher.getGrandpaActor().isActivityAssigned(activityName)) {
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
                if (!spineActor.requestActivity(activityName)) {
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
            actionMask = mask
        }
        override fun onStart() {
            addCommand(ScriptAction(scene.WalkToFood()))
            // This has the same order as SausageTask: the eat action first, then the wait script,
            // whose completion finishes the activity.
            addScript(StickWaitTask(mask, scene, dispatcher, activityName)) {
                spineActor.resetActivityIfNeeded()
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
            actionMask = mask
        }
        override fun onStart() {
            scene.attach(this)
            spineActor.enterGoingActivity()
        }
        override fun onIdle() {
            // The script ends as soon as grandpa is no longer in activityName, which hands control
            // back to StickTask's completion block.
            if (!dispatcher.getGrandpaActor().isActivityAssigned(activityName)) {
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
            (spineActor as LevelActor).pose = ActorPose.SIT
            addCallback {
                if (!spineActor.requestActivity(activityName)) {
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
            addCommand(ScriptAction(scene.WalkToFood()))
            addScript(SugarWaitTask(mask, scene, dispatcher, activityName)) {
                spineActor.resetActivityIfNeeded()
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
            actionMask = mask
        }
        override fun onStart() {
            scene.attach(this)
            spineActor.enterGoingActivity()
        }
        override fun onIdle() {
            // The script ends once grandpa leaves activityName, which triggers finishActivity in
            // SugarTask.
            if (!dispatcher.getGrandpaActor().isActivityAssigned(activityName)) {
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
                if (!spineActor.requestActivity(activityName)) {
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

        override fun onAppearStart() {
            // The pig is reset first so no earlier pose, gait or position carries over. Its
            // direction is copied from the walker before its X is set, because the X offset reads
            // that direction.
            dispatcher.getPigActor().reset()
            dispatcher.getPigActor().pose = ActorPose.STAND
            dispatcher.getPigActor().gaitName = "slow"
            dispatcher.getPigActor().walkSpeed = walker.getSpeed()
            dispatcher.getPigActor().direction = walker.getDirection()
            // The start X is walker.worldX minus 200 times the offset of the direction just copied
            // from the walker.
            dispatcher.getPigActor().worldX = walker.getX() - dispatcher.getPigActor().direction.offset() * 200f
            // Only the lowest bit of mask decides flipping: mask 5 flips the wrapped walker and
            // mask 4 does not, while the whole mask still becomes the action mask.
            addScript(ActionWrap(walker).apply { setActionMask(mask); isMirror = (mask and 1) != 0 })
            proceed()
        }
    }
}
