/*
 * Edits a location info in place: create an editor, set values, apply.
 */
package yo.core.location

object LocationInfoEditors {
    fun create(info: LocationInfo): Editor = Editor(info)

    class Editor(private val info: LocationInfo) {
        private var landscapeId: String? = info.landscapeId

        fun setLandscapeId(id: String?) {
            landscapeId = id
        }

        fun apply() {
            info.landscapeId = landscapeId
            LocationInfoCollection.put(info)
        }
    }
}
