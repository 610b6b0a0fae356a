/*
 * The kennel as the kennel scripts see it: its landscape part, and adding it to the landscape.
 */
package scripts.kennel

import app.dog.scene.SceneScript
import landscape.KennelPart

fun SceneScript.getView(): KennelPart = KennelPart.shared

fun SceneScript.attachView() {
    arena.add(getView())
}
