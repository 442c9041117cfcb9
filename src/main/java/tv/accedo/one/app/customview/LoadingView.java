package tv.accedo.one.app.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.maoritelevision.newsapp.R;

/**
 * A spinner shown while content loads. As an overlay it dims what lies below and takes its
 * touches.
 */
public class LoadingView extends FrameLayout {
    private boolean shouldOverlay;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ProgressBar spinner = new ProgressBar(context);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public boolean getShouldOverlay() {
        return shouldOverlay;
    }

    public void setShouldOverlay(boolean shouldOverlay) {
        this.shouldOverlay = shouldOverlay;
        setBackgroundColor(shouldOverlay ? ContextCompat.getColor(getContext(), R.color.dialogOverlayBackground) : Color.TRANSPARENT);
        setClickable(shouldOverlay);
    }
}
