/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): the shared context. It reads the options provider that the
 * manifest names, and offers one device; connect() stands for a user's choice of that device in
 * the cast button's route dialog, and the session then goes CONNECTING, CONNECTED.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class CastContext {
    private static CastContext shared;

    private final Context context;
    final CastOptions options;
    private final SessionManager sessionManager = new SessionManager();
    private final List<CastStateListener> listeners = new ArrayList<>();
    private int castState = CastState.NOT_CONNECTED;

    private CastContext(Context context) throws Exception {
        this.context = context;
        String provider = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(context);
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

    /** The user's choice of the one device: its session connects, on the main looper. */
    public void connect() {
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
