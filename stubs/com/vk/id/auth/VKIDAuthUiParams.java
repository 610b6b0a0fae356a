/*
 * Stand-in for the VK ID SDK's sign-in parameters: the requested scopes and the caller's PKCE code
 * challenge. Java, so that its builder takes both the property form (scopes = ...) and the setter
 * form (setScopes(...)) that the callers use.
 */
package com.vk.id.auth;

import java.util.Collections;
import java.util.Set;

public final class VKIDAuthUiParams {
    private final Set<String> scopes;
    private final String codeChallenge;

    private VKIDAuthUiParams(Set<String> scopes, String codeChallenge) {
        this.scopes = scopes;
        this.codeChallenge = codeChallenge;
    }

    public Set<String> getScopes() { return scopes; }

    public String getCodeChallenge() { return codeChallenge; }

    public static final class Builder {
        private Set<String> scopes = Collections.emptySet();
        private String codeChallenge;

        public Set<String> getScopes() { return scopes; }

        public void setScopes(Set<String> scopes) { this.scopes = scopes; }

        public String getCodeChallenge() { return codeChallenge; }

        public void setCodeChallenge(String codeChallenge) { this.codeChallenge = codeChallenge; }

        public VKIDAuthUiParams build() { return new VKIDAuthUiParams(scopes, codeChallenge); }
    }
}
