// Stand-in for Google Play services (com.google.android.gms), not the real library: only the members
// this app calls, so it builds and runs without Play services. Sign-in is simulated on this machine.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Signs in the account named by the Java system property {@code care.account} (default
 * {@value #DEFAULT_ACCOUNT}) with no consent screen. The token is {@code "stand-in:" + account},
 * which the server stand-in (stubs/server) reads to keep each account's data apart.
 */
public final class AuthorizationClient {
    public static final String DEFAULT_ACCOUNT = "owner@localhost";
    /** The Intent extra a consent screen's result carries the token in. */
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String account = System.getProperty("care.account", DEFAULT_ACCOUNT);
        return new Task<>(new AuthorizationResult("stand-in:" + account, null), null);
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (token == null) throw new ApiException("the Intent holds no authorization result");
        return new AuthorizationResult(token, null);
    }
}
