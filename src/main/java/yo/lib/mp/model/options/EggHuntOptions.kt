/*
 * Egg hunt options: the saved hunt state as a JSON string (null = no hunt yet).
 */
package yo.lib.mp.model.options

import yo.core.options.stringPref

object EggHuntOptions {
    var jsonString by stringPref("eggHunt_json", null)
}
