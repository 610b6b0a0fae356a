/*
 * The site a comment is posted to: the root domain the session uses (getOverrideDomain) and the
 * landscape site under it (overrideUrl), which comment posts name as their domain.
 */
package session

import config.AppConfig

object SessionStore {
    fun getOverrideDomain(): String? = AppConfig.getRootDomain()

    fun overrideUrl(domain: String): String = "landscape.$domain"
}
