/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): the cast states.
 */
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;
}
