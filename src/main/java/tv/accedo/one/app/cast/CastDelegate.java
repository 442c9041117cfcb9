/*
 * Wraps the shared Cast framework for one Activity: it keeps session and cast-state listeners,
 * loads media into the current cast session and sends custom channel messages. As a lifecycle
 * observer it registers every stored listener with the SessionManager and CastContext on resume
 * and removes them on pause, so they get callbacks only while the activity is resumed. The resumed
 * flag lets a listener added between these events take effect at once. When no CastContext is
 * available, each operation does nothing or reports no devices or no playback instead of failing.
 * Media loads hand off to ExpandedControlsCallback, which opens the expanded controls once a media
 * session exists.
 */
package tv.accedo.one.app.cast;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import castlisteners.CastSessionListener;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


public final class CastDelegate implements LifecycleObserver {

    /**
     * Keeps listeners across pause and resume; the constructor adds one that refreshes the options
     * menu.
     */
    public HashSet<CastSessionListener> sessionListeners;

    public HashSet<CastStateListener> castListeners;

    public SessionManager sessionManager;

    public CastContext castContext;

    /**
     * True between onResume and onPause; addCastListener reads it to decide whether to attach a
     * listener right away.
     */
    public boolean resumed;

    public final Activity activity;

    /**
     * Null is ignored. The listener is always stored so that onResume attaches it later, and while
     * resumed it is also attached now. Returns this so calls can be chained.
     */
    public final CastDelegate addCastListener(CastStateListener cb) {
        if (cb != null) {
            this.castListeners.add(cb);
            if (this.resumed) {
                CastContext context = this.castContext;
                if (context != null) {
                    context.addCastStateListener(cb);
                }
            }
        }

        return this;
    }

    public final Activity getActivity() {
        return this.activity;
    }

    public final int getCastState() {
        CastContext context = this.castContext;
        // Falls back to NO_DEVICES_AVAILABLE when no cast context could be obtained.
        return context == null ? CastState.NO_DEVICES_AVAILABLE : context.getCastState();
    }

    /**
     * Both the current session and its RemoteMediaClient must exist. If either is missing,
     * including when no CastContext was obtained, nothing is loaded and the listener, if given,
     * gets onPlaybackUnavailable.
     */
    public final void loadMedia(MediaInfo mediaInfo, long startTime, boolean autoPlay, CastDelegate.PlaybackListener listener) {
        Intrinsics.checkNotNullParameter(mediaInfo, "mediaInfo");
        SessionManager manager = this.sessionManager;
        RemoteMediaClient remoteMediaClient = null;

        CastSession castSession;
        if (manager == null) {
            castSession = null;
        } else {
            castSession = manager.getCurrentCastSession();
        }

        SessionManager currentManager = this.sessionManager;
        if (currentManager != null) {
            CastSession currentSession = currentManager.getCurrentCastSession();
            if (currentSession != null) {
                remoteMediaClient = currentSession.getRemoteMediaClient();
            }
        }

        if (castSession != null && remoteMediaClient != null) {
            // The callback is registered before load so it sees the status updates that the load
            // triggers; it unregisters itself once the expanded controls open.
            remoteMediaClient.registerCallback(new ExpandedControlsCallback(castSession, remoteMediaClient, this, listener));
            // startTime goes to setCurrentTime as the start position, and autoPlay decides whether
            // playback begins on load.
            remoteMediaClient.load(new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setCurrentTime(startTime).setAutoplay(autoPlay).build());
            return;
        }

        if (listener != null) {
            listener.onPlaybackUnavailable();
        }

    }

    /**
     * Turns a Cast result Status into the Boolean completion: success gives true, anything else
     * false.
     */
    public static final void invokeCompletion(Function1 completion, Status status) {
        Intrinsics.checkNotNullParameter(completion, "$completion");
        Intrinsics.checkNotNullParameter(status, "status");
        completion.invoke(status.isSuccess());
    }

    public final void sendMessage(String channel, String message, Function1<? super Boolean, Unit> completion) {
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(completion, "completion");

        SessionManager manager = this.sessionManager;
        CastSession castSession;
        if (manager == null) {
            castSession = null;
        } else {
            castSession = manager.getCurrentCastSession();
        }

        // Without a current session nothing is sent and completion is never invoked.
        if (castSession != null) {
            try {
                castSession.sendMessage(channel, message).setResultCallback(status -> invokeCompletion(completion, status));
            } catch (Exception e) {
                e.printStackTrace();
                completion.invoke(Boolean.FALSE);
            }
        }

    }

    /**
     * Listeners stay in the sets, so the next onResume attaches them again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public final void onPause() {
        this.resumed = false;

        for (CastSessionListener sessionListener : this.sessionListeners) {
            SessionManager manager = this.sessionManager;
            if (manager != null) {
                manager.removeSessionManagerListener(sessionListener);
            }
        }

        for (CastStateListener castListener : this.castListeners) {
            CastContext context = this.castContext;
            if (context != null) {
                context.removeCastStateListener(castListener);
            }
        }

    }

    /**
     * Also attaches listeners that addCastListener only stored while the activity was paused.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void onResume() {
        this.resumed = true;

        for (CastSessionListener sessionListener : this.sessionListeners) {
            SessionManager manager = this.sessionManager;
            if (manager != null) {
                manager.addSessionManagerListener(sessionListener);
            }
        }

        for (CastStateListener castListener : this.castListeners) {
            CastContext context = this.castContext;
            if (context != null) {
                context.addCastStateListener(castListener);
            }
        }

    }

    public CastDelegate(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.sessionListeners = new HashSet<>();
        this.castListeners = new HashSet<>();

        // A null context leaves castContext and sessionManager null, and every method checks for
        // that before using them.
        CastContext context = CastContext.getSharedInstance(activity);

        this.castContext = context;
        this.sessionManager = context == null ? null : context.getSessionManager();
        // The built-in listener invalidates the options menu when a session starts or resumes, so
        // the activity rebuilds its menu for the new cast state; the other callbacks keep the
        // interface defaults.
        this.sessionListeners.add(new CastSessionListener() {
            public void onSessionResumed(Session session, boolean wasSuspended) {
                CastDelegate.this.getActivity().invalidateOptionsMenu();
            }


            public void onSessionStarted(Session session, String sessionId) {
                Intrinsics.checkNotNullParameter(sessionId, "sessionId");
                CastDelegate.this.getActivity().invalidateOptionsMenu();
            }

            public void onSessionStarting(Session session) {
                CastSessionListener.DefaultImpls.onSessionStarting(this, session);
            }

            public void onSessionStartFailed(Session session, int error) {
                CastSessionListener.DefaultImpls.onSessionStartFailed(this, session, error);
            }

            public void onSessionEnding(Session session) {
                CastSessionListener.DefaultImpls.onSessionEnding(this, session);
            }

            public void onSessionEnded(Session session, int error) {
                CastSessionListener.DefaultImpls.onSessionEnded(this, session, error);
            }

            public void onSessionResuming(Session session, String sessionId) {
                CastSessionListener.DefaultImpls.onSessionResuming(this, session, sessionId);
            }

            public void onSessionResumeFailed(Session session, int error) {
                CastSessionListener.DefaultImpls.onSessionResumeFailed(this, session, error);
            }

            public void onSessionSuspended(Session session, int reason) {
                CastSessionListener.DefaultImpls.onSessionSuspended(this, session, reason);
            }

   
        });
    }
    
    /**
     * ExpandedControlsCallback calls onExpandedControlsOpened after starting the expanded
     * controls; loadMedia calls onPlaybackUnavailable when no session or media client exists.
     */
    public interface PlaybackListener {
        void onExpandedControlsOpened();

        void onPlaybackUnavailable();
    }
}
