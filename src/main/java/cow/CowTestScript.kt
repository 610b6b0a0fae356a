/*
 * The cow's test scene, started by the dispatcher: it plays its idle where it stands.
 */
package cow

import creature.StayScript

class CowTestScript : StayScript("cow_test", "idle")
