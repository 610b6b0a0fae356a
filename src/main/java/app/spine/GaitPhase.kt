/*
 * Where in its cycle a gait starts or ends.
 */
package app.spine

enum class GaitPhase {
    START,
    MIDDLE,
    END
}
