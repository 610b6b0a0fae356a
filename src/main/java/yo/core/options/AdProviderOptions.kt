/*
 * What the app-open ad owner keeps between runs: the ids of its provider queue (joined by commas)
 * and the provider state, the id of the provider that loaded last (null = none yet). Values are
 * written through as they are set; save only ends a change.
 */
package yo.core.options

object AdProviderOptions {
    var providerQueueIds: String? by stringPref("ads_providerQueueIds", null)

    var providerState: String? by stringPref("ads_providerState", null)

    fun save() = Unit
}
