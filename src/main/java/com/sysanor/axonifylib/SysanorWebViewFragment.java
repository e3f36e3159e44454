package com.sysanor.axonifylib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web page's side of the OAuth2 jobs: the page calls the handler through the JavaScript object
 * SysanorOAuth2, and every result comes back to it as a call of its function onOAuthAuthState.
 */
public class SysanorWebViewFragment extends Fragment {

    static final String JAVASCRIPT_INTERFACE_NAME = "SysanorOAuth2";

    private IOAuth2Handler oAuth2Handler;
    private WebView webView;

    public void setOAuth2Handler(IOAuth2Handler oAuth2Handler) {
        if (this.oAuth2Handler != null) {
            throw new IOAuth2Handler.OAuth2HandlerAlreadyDefined("This web view has an OAuth2 handler already.");
        }
        this.oAuth2Handler = oAuth2Handler;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new OAuth2Bridge(), JAVASCRIPT_INTERFACE_NAME);
        return webView;
    }

    /**
     * Hands a JSON object's text to the page; may be called from any thread.
     */
    public void sendOAuthAuthState(String state) throws JSONException {
        String script = "onOAuthAuthState(" + new JSONObject(state) + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * What the page calls; WebView runs these on a thread of its own.
     */
    public class OAuth2Bridge {

        @JavascriptInterface
        public void authorizeOAuth(String providerType) {
            oAuth2Handler.authorizeOAuth(OAuth2ProviderType.parse(providerType));
        }

        @JavascriptInterface
        public void checkTokenFreshness() {
            oAuth2Handler.checkTokenFreshness();
        }

        @JavascriptInterface
        public void clearAuthState() {
            oAuth2Handler.clearAuthState();
        }

        @JavascriptInterface
        public String getSupportedOAuth2Providers() {
            JSONArray providerNames = new JSONArray();
            for (OAuth2ProviderType providerType : oAuth2Handler.getSupportedOAuth2Providers()) {
                providerNames.put(providerType.name());
            }
            return providerNames.toString();
        }
    }
}
