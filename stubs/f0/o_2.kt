/*
 * Stand-in for the UI media scope type that f0/g_2.kt's composition local carries (an obfuscated
 * library class); its callers use it only as the local's type, so it has no members.
 */
package f0

interface o_2
