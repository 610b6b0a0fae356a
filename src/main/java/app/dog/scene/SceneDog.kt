/*
 * The dog a scene script plays: the scene's actor seen as the dog, and its pose.
 */
package app.dog.scene

import app.pose.ActorPose

fun SceneScript.getDog(): DogActor = spineActor as DogActor

@get:JvmName("dogOf")
val SceneScript.dog: DogActor
    get() = getDog()

/** Records the dog's pose. */
fun SceneScript.setPose(pose: ActorPose) {
    getDog().pose = pose
}
