// Stand-in for Google Play services (com.google.android.gms), not the real library: only the members
// this app calls, so it builds and runs without Play services. Sign-in is simulated on this machine.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
