/*
 * One-shot RemoteMediaClient callback: once a cast load has produced a media session, it opens the
 * expanded controls screen and notifies the caller.
 */
package tv.accedo.one.app.cast;

import android.content.Intent;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class ExpandedControlsCallback extends RemoteMediaClient.Callback {

    public final CastSession castSession;

    public final RemoteMediaClient remoteMediaClient;

    public final CastDelegate delegate;

    public final CastDelegate.PlaybackListener listener;

    public void onStatusUpdated() {
        super.onStatusUpdated();
        // Waits for a connected or connecting session that has a media session; earlier status
        // updates are ignored.
        if ((castSession.isConnected() || castSession.isConnecting()) && remoteMediaClient.hasMediaSession()) {
            delegate.getActivity().startActivity(new Intent(delegate.getActivity(), ExpandedControlsActivity.class));
            // Unregistering right after starting the activity stops later status updates from
            // opening it again.
            remoteMediaClient.unregisterCallback(this);
            if (listener != null) {
                listener.onExpandedControlsOpened();
            }
        }

    }

    public ExpandedControlsCallback(CastSession castSession, RemoteMediaClient remoteMediaClient, CastDelegate delegate, CastDelegate.PlaybackListener listener) {
        this.castSession = castSession;
        this.remoteMediaClient = remoteMediaClient;
        this.delegate = delegate;
        this.listener = listener;
    }
}
