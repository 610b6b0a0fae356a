/*
 * The pig's test scene, started by the dispatcher: it plays its idle where it stands.
 */
package pig

import creature.StayScript

class PigTestScript : StayScript("pig_test", "idle")
