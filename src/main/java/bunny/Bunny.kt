/*
 * The Easter bunny hops in, leaves an egg and hops off.
 */
package bunny

import creature.Critter
import creature.CritterFactory
import creature.VisitScript

typealias BunnyFactory = CritterFactory

class Bunny(factory: BunnyFactory) : Critter(factory, "bunny_easter")

class BunnyScript : VisitScript("bunny_easter", "hop", "egg")
