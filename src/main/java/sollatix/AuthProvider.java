/*
 * Hands out AuthenticationData to whichever caller holds the provider.
 */
package sollatix;

import yo.lib.mp.model.radar.AuthenticationData;

public interface AuthProvider {
    AuthenticationData getAuthenticationData();
}
