package com.sysanor.axonifylib;

import java.util.List;

/**
 * Every operation reports its result asynchronously; only the supported-provider query returns a
 * value.
 */
public interface IOAuth2Handler {

    /**
     * Authorize via OAuth2 with the specified provider type.
     * @param providerType Provider type
     */
    void authorizeOAuth(OAuth2ProviderType providerType);

    /**
     * Refresh the OAuth2 authorization token if expired, or send current one if not.
     */
    void checkTokenFreshness();

    /**
     * Clear the authorization state of the user.
     */
    void clearAuthState();

    /**
     * Check which OAuth2 providers are supported by the handler.
     * @return list of supported providers
     */
    List<OAuth2ProviderType> getSupportedOAuth2Providers();

    /**
     * Unchecked, so callers need not declare it; it carries only a message.
     */
    class OAuth2HandlerAlreadyDefined extends RuntimeException{
        public OAuth2HandlerAlreadyDefined(String message){
            super(message);
        }
    }
}
