/* Stand-in for Google Play services' cast framework (a host program that can't be had here): a listener of the cast state. */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
