/*
 * The app's root domain, under which the comments' site ("landscape.<root>") lives: the comments
 * server's default domain.
 */
package config

import domain.DomainResolver

object AppConfig {
    fun getRootDomain(): String = DomainResolver.resolveDomain(DomainResolver.getDefaultDomainId())
}
