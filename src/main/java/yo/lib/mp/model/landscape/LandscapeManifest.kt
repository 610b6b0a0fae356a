/*
 * A landscape's manifest: its name, type ("picture" for a photo landscape, else a scene), whether
 * it is premium, and the surprise menu it offers.
 */
package yo.lib.mp.model.landscape

class LandscapeManifest {
    var name: String? = null
    var type: String? = null
    var isPremium: Boolean? = null
    var surpriseMenuUi: SurpriseMenu? = null

    class SurpriseMenu(val children: List<SurpriseItem>)

    class SurpriseItem(val id: String, val label: String, val emoji: String?)
}
