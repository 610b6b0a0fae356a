/*
 * The comment rows' debug switch: when on, rows show their debug line and the author's name.
 */
package common

object Clock {
    var debugMode = false
}
