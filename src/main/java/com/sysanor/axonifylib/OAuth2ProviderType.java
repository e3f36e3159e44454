/*
 * Lists the OAuth2 providers the library can be asked for, and maps free text onto one of them by
 * comparing the text with each constant's name, ignoring case.
 */
package com.sysanor.axonifylib;

public enum OAuth2ProviderType {

    Facebook,
    Google,
    LinkedIn,
    Salesforce;

    public static OAuth2ProviderType parse(String possibleProviderType){
        if(OAuth2ProviderType.Facebook.toString().equalsIgnoreCase(possibleProviderType)){
            return OAuth2ProviderType.Facebook;
        }
        if(OAuth2ProviderType.Google.toString().equalsIgnoreCase(possibleProviderType)){
            return OAuth2ProviderType.Google;
        }
        if(OAuth2ProviderType.LinkedIn.toString().equalsIgnoreCase(possibleProviderType)){
            return OAuth2ProviderType.LinkedIn;
        }
        if(OAuth2ProviderType.Salesforce.toString().equalsIgnoreCase(possibleProviderType)){
            return OAuth2ProviderType.Salesforce;
        }
        // Unmatched text, including null, yields null rather than an exception, so callers must
        // check the result.
        return null;
    }
}
