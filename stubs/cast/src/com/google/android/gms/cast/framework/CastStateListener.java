/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): a listener of the cast state.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
