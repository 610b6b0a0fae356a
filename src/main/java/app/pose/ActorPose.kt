/*
 * The body poses an animal actor can be in, ordered from upright to lying flat: pose changes walk
 * this order one step at a time, playing a transition clip for each step.
 */
package app.pose

enum class ActorPose {
    VERTICAL_FRONT,
    VERTICAL,
    STAND,
    SIT,
    LIE,
    LIE_ON_PAWS,
    LIE_SIDE,
    LIE_BACK
}
