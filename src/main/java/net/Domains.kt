/*
 * The app's service domains: the root domain its services live under (the "yo.rootDomain" system
 * property, else "example.org").
 */
package net

object Domains {
    fun rootDomain(): String = System.getProperty("yo.rootDomain") ?: "example.org"
}
