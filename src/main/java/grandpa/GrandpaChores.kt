/*
 * Grandpa's small scenes at home that only the dispatcher starts: he plays the chore's clips where
 * he stands and goes back to his routine. The numbered ones (paint, workout) pick the clip of the
 * variant they are given; sitting is his bench script. His cup is the coffee break on the bench.
 */
package grandpa

import creature.StayScript

class GrandpaAxeScript : StayScript("grandpa_axe", "axe/swing", "axe/chop", "axe/swing", "axe/chop")

class GrandpaBucketScript : StayScript("grandpa_bucket", "bucket/pick_up", "bucket/carry", "bucket/pour")

class GrandpaButterflyScript : StayScript("grandpa_butterfly", "butterfly/watch", "butterfly/catch")

class GrandpaCupScript : CoffeeBenchScene("grandpa_cup") {
    override fun getSnackAnimations() = Snacks.animations
}

class GrandpaDuckScript : StayScript("grandpa_duck", "duck/feed", "duck/idle")

class GrandpaIceFishingScript : StayScript("grandpa_ice_fishing", "ice_fishing/drill", "ice_fishing/sit", "ice_fishing/pull")

class GrandpaSpadeScript : StayScript("grandpa_spade", "spade/dig", "spade/dig", "spade/lean")

class GrandpaTambourineScript : StayScript("grandpa_tambourine", "tambourine/play", "tambourine/play")

/** Grandpa sitting on his bench, with the variant's idle. */
typealias GrandpaSitScript = GrandpaBenchScript

/** He paints stroke after stroke a while (long enough for grandma to come and sit down for his Mona Lisa). */
class GrandpaPaintScript(variant: Int) : ArtistActor("grandpa_paint", "paint/start", *Array(30) { "paint/paint_$variant" }, "paint/finish")

class GrandpaWorkoutScript(variant: Int) : StayScript("grandpa_workout", "workout/exercise_$variant", "workout/exercise_$variant")
