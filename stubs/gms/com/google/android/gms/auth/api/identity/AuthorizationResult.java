// Stand-in for Google Play services (com.google.android.gms), not the real library: only the members
// this app calls, so it builds and runs without Play services. Sign-in is simulated on this machine.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/** A token, or a consent screen to show first (then the token comes from its result Intent). */
public final class AuthorizationResult {
    private final String accessToken;
    private final PendingIntent pendingIntent;

    public AuthorizationResult(String accessToken, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.pendingIntent = pendingIntent;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
