/*
 * Resolves the comments server's domain ids ("#default", "#russian") to domains. The domains are
 * settings: the system properties "comments.domain" and "comments.domain.russian" (or the
 * environment variables COMMENTS_DOMAIN and COMMENTS_DOMAIN_RUSSIAN). Without them "#default" is
 * "localhost:8080", where the README starts the local comments server, and "#russian" is the
 * "ru." site of the same server (build/hosts makes "commento.<domain>" this machine).
 */
package domain

object DomainResolver {
    private const val DEFAULT_ID = "#default"

    fun getProtocol(): String = "http://"

    fun getDefaultDomainId(): String = DEFAULT_ID

    fun resolveDomain(id: String): String {
        val domain = setting("comments.domain") ?: "localhost:8080"
        return if (id == DEFAULT_ID) domain else setting("comments.domain.russian") ?: "ru.$domain"
    }

    private fun setting(name: String): String? =
        System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_'))
}
