/*
 * Body clips of a human carrying something in or out of the house; the hand layer of the second
 * always takes the right-hand carry pose.
 */
package carry

object CarryNames {
    val animations = arrayOf("home_in/carry", "home_out/carry")
}
