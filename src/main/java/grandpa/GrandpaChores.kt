/*
 * Grandpa's small scenes at home that only the dispatcher starts: he plays the chore's clips where
 * he stands and goes back to his routine. The numbered ones (sit, paint, workout) pick the clip of
 * the variant they are given.
 */
package grandpa

import arena.command.PlayAnimationCommand
import creature.StayScript

class GrandpaAxeScript : StayScript("grandpa_axe", "axe/swing", "axe/chop", "axe/swing", "axe/chop")

class GrandpaBucketScript : StayScript("grandpa_bucket", "bucket/pick_up", "bucket/carry", "bucket/pour")

class GrandpaButterflyScript : StayScript("grandpa_butterfly", "butterfly/watch", "butterfly/catch")

class GrandpaCupScript : StayScript("grandpa_cup", "cup/sip", "cup/idle", "cup/sip")

class GrandpaDuckScript : StayScript("grandpa_duck", "duck/feed", "duck/idle")

class GrandpaIceFishingScript : StayScript("grandpa_ice_fishing", "ice_fishing/drill", "ice_fishing/sit", "ice_fishing/pull")

class GrandpaSpadeScript : StayScript("grandpa_spade", "spade/dig", "spade/dig", "spade/lean")

class GrandpaTambourineScript : StayScript("grandpa_tambourine", "tambourine/play", "tambourine/play")

/**
 * Variant 0 is the bench. The bench scenes he plays with grandma or the dog (BenchSleepTransition,
 * DogPettingScene) queue BenchAnim and SleepAnim clips on him; he sleeps through sleepAnimations
 * while she plays her four wake-up clips.
 */
class GrandpaSitScript(variant: Int) : StayScript("grandpa_sit", "sit/sit_down", "sit/idle_$variant", "sit/get_up") {
    inner class BenchAnim(name: String) : PlayAnimationCommand(name)

    inner class SleepAnim(name: String) : PlayAnimationCommand(name)

    companion object {
        val sleepAnimations = arrayOf("bench/bench_sleep1", "bench/bench_sleep2", "bench/bench_sleep3", "bench/bench_sleep4")
    }
}

/**
 * Grandpa at the easel. The Mona Lisa scene (with grandma on the bench) queues ArtistAnim clips on
 * him: a work clip per round, some rounds an idle clip first, and a last idle pose.
 */
class GrandpaPaintScript(variant: Int) : StayScript("grandpa_paint", "paint/start", "paint/paint_$variant", "paint/finish") {
    inner class ArtistAnim(name: String) : PlayAnimationCommand(name)

    companion object {
        val idleAnims = Array(7) { "artist/monalisa/idle_${it + 1}" }
        val workAnims = Array(6) { "artist/monalisa/work_${it + 1}" }
    }
}

class GrandpaWorkoutScript(variant: Int) : StayScript("grandpa_workout", "workout/exercise_$variant", "workout/exercise_$variant")
