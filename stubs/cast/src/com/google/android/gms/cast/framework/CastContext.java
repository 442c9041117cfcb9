/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): the shared context. It reads the options provider that the
 * manifest names, and publishes one device to the media router; once a user chooses it in the
 * cast button's route dialog, the session goes CONNECTING, CONNECTED. Made on the main thread.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class CastContext {
    private static CastContext shared;

    private final Context context;
    /** The routes of the options' receiver app. */
    final MediaRouteSelector selector;
    /** Kept: the media router holds its instances weakly, and with them their callbacks. */
    private final MediaRouter router;
    private final SessionManager sessionManager = new SessionManager();
    private final List<CastStateListener> listeners = new ArrayList<>();
    private int castState = CastState.NOT_CONNECTED;

    private CastContext(Context context) throws Exception {
        this.context = context;
        String provider = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        CastOptions options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(context);
        String category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
        router = MediaRouter.getInstance(context);
        router.addProvider(new CastRouteProvider(context, category));
        selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                connect();
            }
        });
    }

    /** The application's context; a new application (as in each test) gets a new one. */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (shared == null || shared.context != app) {
            try {
                shared = new CastContext(app);
            } catch (Exception e) {
                throw new IllegalStateException("No cast options provider.", e);
            }
        }
        return shared;
    }

    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        // Resolves at once and ignores the executor, unlike Google Play services, which sets the
        // context up on it and completes the task later; a missing options provider throws here
        // rather than failing the task.
        return Tasks.forResult(getSharedInstance(context));
    }

    public int getCastState() {
        return castState;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    /** The one device, chosen: its session connects, on the main looper. */
    private void connect() {
        sessionManager.session = new CastSession();
        setCastState(CastState.CONNECTING);
        new Handler(Looper.getMainLooper()).post(() -> {
            sessionManager.session.connected = true;
            setCastState(CastState.CONNECTED);
        });
    }

    private void setCastState(int state) {
        castState = state;
        for (CastStateListener listener : new ArrayList<>(listeners)) listener.onCastStateChanged(state);
    }
}
