/*
 * The site a comment is posted to: the root domain the session uses (getOverrideDomain) and the
 * landscape site under it (overrideUrl), which comment posts name as their domain; and whether the
 * session speaks Russian or Ukrainian (the device's language).
 */
package session

import config.AppConfig

object SessionStore {
    fun getOverrideDomain(): String? = AppConfig.getRootDomain()

    fun overrideUrl(domain: String): String = "landscape.$domain"

    fun isRussian(): Boolean = java.util.Locale.getDefault().language == "ru"

    fun isUkrainian(): Boolean = java.util.Locale.getDefault().language == "uk"
}
