// Stand-in for Google Play services (com.google.android.gms), not the real library: only the members
// this app calls, so it builds and runs without Play services. Sign-in is simulated on this machine.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
