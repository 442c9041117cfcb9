package tv.accedo.one.app.customview;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * Fade-end action for SplashView: hides the view (GONE), clears its alpha, then calls the
 * dismiss callback if one is set.
 */
public final class DismissRunnable implements Runnable {

    @NotNull
    public final SplashView view;

    public DismissRunnable(@NotNull SplashView splashView) {
        this.view = splashView;
    }

    @Override
    public final void run() {
        this.view.setVisibility(View.GONE);
        this.view.setAlpha(0.0f);
        Function0<Unit> onDismiss = this.view.getOnDismiss();
        if (onDismiss != null) {
            onDismiss.invoke();
        }
    }
}
