/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): a provider of sessions other than cast's; none is used.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
