/*
 * A thing of the village landscape that the old people go to (the apple tree): its kind, and a
 * booking by a task's id, so that one task at a time goes to it.
 */
package objects

interface LandscapeObject {
    enum class Kind { TREE }

    fun kind(): Kind

    /** Books the object for the task [id]; false while it is booked or someone is at it. */
    fun tryBook(id: String): Boolean
}
