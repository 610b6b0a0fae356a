/*
 * Stand-in for the engine library's Android-side ad service type, the one the consent
 * controller takes.
 */
package rs.lib.ad

interface IAndroidAdvertising
