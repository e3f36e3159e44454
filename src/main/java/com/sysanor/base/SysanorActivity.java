package com.sysanor.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.sysanor.axonifylib.SysanorWebViewFragment;

/**
 * The app's start: shows the web view over the whole screen and joins it to the OAuth2 handler.
 * AppAuth's pending intent brings the authorization response back here.
 */
public class SysanorActivity extends FragmentActivity {

    private OAuth2Handler oAuth2Handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysanorWebViewFragment sysanorWebViewFragment = new SysanorWebViewFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, sysanorWebViewFragment).commitNow();
        oAuth2Handler = new OAuth2Handler(this, sysanorWebViewFragment);
        sysanorWebViewFragment.setOAuth2Handler(oAuth2Handler);
        // A recreated activity keeps its intent, whose response was handled already.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (OAuth2Handler.AUTH_RESPONSE_INTENT_ACTION.equals(intent.getAction())) {
            oAuth2Handler.handleAuthorizationResponse(intent);
        }
    }
}
