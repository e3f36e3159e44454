/*
 * Drives an OAuth2 login against Google with the AppAuth library and reports each outcome to a web
 * view fragment as a short JSON-like string. authorizeOAuth fetches the issuer's discovery
 * configuration, then starts the browser request with a pending intent aimed back at
 * SysanorActivity. handleAuthorizationResponse turns that returned intent into an AuthState,
 * persists it through DataStore, and exchanges the code for tokens. checkTokenFreshness later
 * reloads the persisted state, lets AppAuth refresh tokens when needed, and sends the access token
 * or an error. One lazily created AuthorizationService is shared by these calls and is disposed
 * when the activity's lifecycle ends.
 */
package com.sysanor.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.sysanor.axonifylib.SysanorWebViewFragment;
import com.sysanor.axonifylib.IOAuth2Handler;
import com.sysanor.axonifylib.OAuth2ProviderType;

import java.util.Collections;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import org.json.JSONException;

public class OAuth2Handler implements IOAuth2Handler, DefaultLifecycleObserver {

    private static final String LOG_TAG = "OAuth2Handler";
    /**
     * Action set on the callback intent built in authorizeOAuth; it is package-private, so classes
     * in this package can compare an incoming intent's action with it.
     */
    static final String AUTH_RESPONSE_INTENT_ACTION = "com.sysanor.sysanor.HANDLE_AUTHORIZATION_RESPONSE";

    private final Context context;
    private final SysanorWebViewFragment sysanorWebViewFragment;
    /**
     * Created on first use by getAuthorizationService, then released and nulled in onDestroy, so
     * it is null before the first request and after destruction.
     */
    @Nullable private AuthorizationService authorizationService = null;

    public OAuth2Handler(@NonNull SysanorActivity context, @NonNull SysanorWebViewFragment sysanorWebViewFragment){
        this.context = context;
        this.sysanorWebViewFragment = sysanorWebViewFragment;
        // This registration is what makes onDestroy run when the activity is destroyed; without it
        // the service would never be disposed.
        context.getLifecycle().addObserver(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (this.authorizationService != null) {
            this.authorizationService.dispose();
            // Nulling the field lets a later call build a fresh service instead of reusing a
            // disposed one.
            this.authorizationService = null;
        }
    }

    @Override
    public void clearAuthState() {
        DataStore.clearAuthState(context);
    }

    @Override
    public void authorizeOAuth(OAuth2ProviderType providerType) {
        // Only Google is supported; the provider type is not used.
        Uri issuer = Uri.parse("https://accounts.google.com");
        // The fetch runs asynchronously, and the lambda receives either a configuration or, on
        // failure, a null configuration and an exception.
        AuthorizationServiceConfiguration.fetchFromIssuer(
                issuer,
                (serviceConfiguration, ex) -> {
                    if (serviceConfiguration == null) {
                        Log.e(LOG_TAG, "Failed to retrieve configuration for " + issuer, ex);
                        try {
                            // The exception's text goes to the web side, and no authorization
                            // request is started.
                            this.sysanorWebViewFragment.sendOAuthAuthState(
                                    String.format("{'exception':'%s'}", ex.toString()));
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Failed to send the OAuth Configuration exception to the web.", e);
                        }
                    } else {
                        try {
                            // This success only means the discovery configuration was fetched; the
                            // user has not signed in yet.
                            this.sysanorWebViewFragment.sendOAuthAuthState("{'status':'success'}");
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Failed to send the OAuth Configuration success message to the web.", e);
                        }

                        Uri redirectUri = Uri.parse("com.sysanor.sysanor:/oauth2callback");
                        String clientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";
                        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                                serviceConfiguration,
                                clientId,
                                ResponseTypeValues.CODE,
                                redirectUri
                        );
                        builder.setScopes("profile", "email");
                        AuthorizationRequest request = builder.build();

                        // AppAuth fires this intent at SysanorActivity with the response attached,
                        // and handleAuthorizationResponse reads it back from there.
                        Intent intent = new Intent(context, SysanorActivity.class);
                        intent.setAction(AUTH_RESPONSE_INTENT_ACTION);
                        // The back stack places SysanorActivity's parents under it, and request
                        // code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent,
                        // replacing its extras on each call.
                        PendingIntent pendingIntent = TaskStackBuilder.create(context)
                                .addParentStack(SysanorActivity.class)
                                .addNextIntent(intent).getPendingIntent(0, PendingIntentCompat.flagMutable(PendingIntent.FLAG_UPDATE_CURRENT));

                        // perform the authorization request
                        getAuthorizationService().performAuthorizationRequest(
                                request, pendingIntent);
                    }
                });
    }

    @Override
    public void checkTokenFreshness() {
        String currentAuthStateJson = DataStore.getAuthState(context);
        // With no stored state nothing is refreshed, and the web side only receives the
        // no_auth_state_found exception.
        if(currentAuthStateJson == null){
            Log.e(LOG_TAG, "Error while retrieving auth state from DataStore");
            try {
                this.sysanorWebViewFragment.sendOAuthAuthState("{'exception':'no_auth_state_found'}");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to send the OAuth Token No Auth State exception to the web.", e);
            }
            return;
        }

        try {
            AuthState currentAuthState = AuthState.jsonDeserialize(currentAuthStateJson);
            // AppAuth refreshes the tokens with the stored refresh token only when the access
            // token needs it, then calls back with the current access token or an exception.
            currentAuthState.performActionWithFreshTokens(getAuthorizationService(), (accessToken, idToken, ex) -> {
                if (ex != null) {
                    try {
                        this.sysanorWebViewFragment.sendOAuthAuthState(String.format("{'error':%s}", ex.toJsonString()));
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Failed to send the OAuth Token Response to the web.", e);
                    }
                } else {
                    // A refresh changes the tokens held in currentAuthState, so the state is saved
                    // again before the access token is sent.
                    DataStore.persistAuthState(context, currentAuthState.jsonSerializeString());
                    try {
                        this.sysanorWebViewFragment.sendOAuthAuthState(String.format("{'accessToken':'%s'}", accessToken));
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Failed to send the OAuth Token Response to the web.", e);
                    }
                }
            });
        } catch (JSONException e){
            // A stored string that cannot be deserialized ends up here and is reported under
            // exception.
            Log.e(LOG_TAG, "Error while checking token freshness: ", e);
            try {
                this.sysanorWebViewFragment.sendOAuthAuthState(String.format("{'exception':'%s'}", e.toString()));
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Failed to send the OAuth Token JSON exception to the web.", ex);
            }
        } catch (IllegalStateException e){
            // Only the exception is sent as the error payload, never the stored state and its tokens.
            Log.e(LOG_TAG, "Generic Error while checking token freshness: ", e);
            try {
                this.sysanorWebViewFragment.sendOAuthAuthState(String.format("{'error':'%s'}", e.toString()));
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Failed to send the Generic OAuth Token JSON exception to the web.", ex);
            }
        }

    }

    /**
     * Expects the intent created in authorizeOAuth, which carries either an AuthorizationResponse
     * or an AuthorizationException as extras; an intent with neither changes nothing.
     */
    void handleAuthorizationResponse(Intent intent) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        // A new AuthState is built on every call, so whatever was stored before is overwritten at
        // the next persist.
        AuthState authState = new AuthState();
        if (response != null) {
            Log.i(LOG_TAG, String.format("Handled Authorization Response %s ", authState.jsonSerializeString()));
            authState.update(response, ex);
            // Saving before the token exchange keeps the authorization result even if the exchange
            // never calls back.
            DataStore.persistAuthState(context, authState.jsonSerializeString());
            // authorization completed
            getAuthorizationService().performTokenRequest(
                    response.createTokenExchangeRequest(),
                    (tokenResponse, exception) -> {
                        // On success this adds the access and refresh tokens; on failure it
                        // records the exception. Both outcomes are persisted.
                        authState.update(tokenResponse, exception);
                        DataStore.persistAuthState(context, authState.jsonSerializeString());
                        if (tokenResponse != null) {
                            Log.i(LOG_TAG, "Token Response received");
                        } else {
                            Log.w(LOG_TAG, "Token Exchange failed", exception);
                        }
                    });
        } else if (ex != null) {
            Log.e(LOG_TAG, "Response is null, error = ", ex);
            // Here response is null, so only the error is recorded and stored, and no token
            // exchange runs.
            authState.update(response, ex);
            DataStore.persistAuthState(context, authState.jsonSerializeString());
        }
    }

    @Override
    public List<OAuth2ProviderType> getSupportedOAuth2Providers() {
        // Only Google is listed, matching the fixed issuer used by authorizeOAuth.
        return Collections.singletonList(OAuth2ProviderType.Google);
    }

    private AuthorizationService getAuthorizationService() {
        if (this.authorizationService == null) {
            this.authorizationService = new AuthorizationService(context);
        }
        return this.authorizationService;
    }

}
