/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): the session with the one device, once chosen.
 */
package com.google.android.gms.cast.framework;

public class SessionManager {
    CastSession session;

    public CastSession getCurrentCastSession() {
        return session;
    }
}
