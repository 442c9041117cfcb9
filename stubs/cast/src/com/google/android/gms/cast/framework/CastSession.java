/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): the session with the one device. The device takes a message on a "urn:x-cast:" channel and answers it with a
 * success status; it keeps the messages it took.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.List;

public class CastSession {
    /** The messages the device took, as channel and message. */
    public final List<String[]> messages = new ArrayList<>();
    boolean connected;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return !connected;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    /** None: a CastDevice is made by Google Play services only. */
    public CastDevice getCastDevice() {
        return null;
    }

    public PendingResult<Status> sendMessage(String namespace, String message) {
        if (!namespace.startsWith("urn:x-cast:")) throw new IllegalArgumentException("Not a cast channel: " + namespace);
        messages.add(new String[] {namespace, message});
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
