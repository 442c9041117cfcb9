package tv.accedo.one.app.customview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.maoritelevision.newsapp.R;

import utils.ViewUtils;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Full-screen splash view with a progress bar, shown until it is dismissed.
 */
public final class SplashView extends ConstraintLayout {

    @NotNull
    public final Lazy<ProgressBar> progressBar;

    @Nullable
    public Function0<Unit> onDismiss;

    /** The delayed fade of a dismiss that is pending or running; show() cancels it. */
    @Nullable
    private Runnable pendingDismiss;

    /**
     * @param context Reference to context
     * @param attrs   Reference to AttributeSet
     */
    public SplashView(@NotNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        // The progress bar is looked up lazily, on first use, because findViewById finds nothing
        // until the layout is inflated below.
        progressBar = LazyKt.lazy(new Function0<ProgressBar>() {
            @Override
            public final ProgressBar invoke() {
                return (ProgressBar) findViewById(R.id.splash_progressBar);
            }
        });
        // Inflation must come before the tint call: getProgressBar() resolves the lazy lookup, and
        // before inflation that lookup would yield null.
        ViewUtils.inflate(context, R.layout.splash_view, this, true);
        setBackgroundResource(R.color.splashScreenBackground);
        DrawableCompat.setTint(getProgressBar().getProgressDrawable(), ViewUtils.getColor(this, R.color.splashScreenForeground));
    }

    @Nullable
    public final Function0<Unit> getOnDismiss() {
        return onDismiss;
    }

    @NotNull
    public final ProgressBar getProgressBar() {
        return progressBar.getValue();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Activity activity;
        Context context = getContext();
        Activity activity2 = null;
        // Only an Activity context gives access to the window; any other context leaves the window
        // background untouched.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        if (activity != null) {
            activity2 = activity;
        }
        if (activity2 != null) {
            Window window = activity2.getWindow();
            if (window != null) {
                // Swaps the window background to the page colour, so whatever shows once the
                // splash is gone uses the page colour rather than the splash colour.
                window.setBackgroundDrawableResource(R.color.pageBackground);
            }
        }
    }

    /**
     * @param millis Delay in millis at which the view should be dismissed
     */
    public final void dismiss(final long millis) {
        // Does nothing if the splash is already hidden or fully transparent, or a delayed dismiss
        // is pending, so onDismiss runs at most once per visible period.
        if (isVisible() && pendingDismiss == null) {
            // A zero delay hides the splash at once and calls onDismiss synchronously, with no
            // fade.
            if (millis == 0) {
                setVisibility(GONE);
                setAlpha(0.0f);
                Function0<Unit> function0 = this.onDismiss;
                if (function0 != null) {
                    function0.invoke();
                }
            } else {
                // A nonzero delay waits, then fades to transparent over 500 ms; the end action
                // hides the view and calls onDismiss.
                pendingDismiss = new Runnable() {
                    @Override
                    public final void run() {
                        animate().setDuration(500).withEndAction(new DismissRunnable(SplashView.this)).alpha(0.0f);
                    }
                };
                postDelayed(pendingDismiss, millis);
            }
        }
    }

    /**
     * Visible means this view is VISIBLE (0) and has alpha above zero; dismiss() hides this view,
     * not its inner splash_view child.
     */
    public final boolean isVisible() {
        return getVisibility() == VISIBLE && getAlpha() > 0.0f;
    }

    public final void setOnDismiss(@Nullable Function0<Unit> function0) {
        this.onDismiss = function0;
    }

    public final void show() {
        // Cancels any running view animation, and a pending or running dismiss fade, so they
        // cannot undo the reset alpha and visibility below.
        Animation animation = getAnimation();
        if (animation != null) {
            animation.cancel();
        }
        removeCallbacks(pendingDismiss);
        pendingDismiss = null;
        animate().cancel();
        setAlpha(1.0f);
        setVisibility(VISIBLE);
    }
}
