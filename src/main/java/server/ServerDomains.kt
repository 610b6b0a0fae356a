/*
 * The domain the app's own sites live under (landscape pages are http://landscape.<domain>/...):
 * the comments server's default domain, which DomainResolver takes from the settings.
 */
package server

import domain.DomainResolver

object ServerDomains {
    fun domain(): String = DomainResolver.resolveDomain(DomainResolver.getDefaultDomainId())
}
