/*
 * The app's build flags: a debug build, a test run, and strict mode (where faults that are
 * otherwise only reported throw).
 */
package app.core

object Clock {
    var isDebug = false
    var isTest = false
    var strictMode = false
}
