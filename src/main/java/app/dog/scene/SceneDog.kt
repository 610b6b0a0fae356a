/*
 * The dog a scene script plays: the scene's actor seen as the dog.
 */
package app.dog.scene

fun SceneScript.getDog(): DogActor = spineActor as DogActor
