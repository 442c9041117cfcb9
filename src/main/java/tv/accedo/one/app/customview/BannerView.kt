/*
 * Shows an exception banner that can slide down from above its own top edge and can hide itself
 * after a delay. The view starts GONE. showException restyles the banner, sets its text, hides the
 * close button, sets up the overlay and then shows the view, either at once or through
 * animateShow. animateShow and animateHide both drop the current listener and cancel any running
 * translation before they start their own. animateHide sets the view GONE once its slide ends or
 * is cancelled.
 */
package tv.accedo.one.app.customview

import am.findLifecycleScope
import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import ck.BannerBinding
import com.maoritelevision.newsapp.R
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import il.afterMeasured
import il.color
import il.inflater
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class BannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr, defStyleRes) {
    val binding = BannerBinding.inflate(context.inflater, this, true)
    /**
     * Holds the delayed hide launched by showException. It is cancelled at the start of each
     * showException, so an earlier timer cannot hide a newer message.
     */
    private var autoHideJob: Job? = null
    init {
        visibility = GONE
        binding.run {
            overlay.setBackgroundColor(color(R.color.dialogOverlayBackground))
            bannerExceptionLinear.setBackgroundColor(color(R.color.bannerExceptionBackground))
            bannerExceptionTxt.setTextColor(color(R.color.bannerExceptionForeground))
            // This listener applies only until the first showException call, which hides this
            // button and removes the listener.
            bannerExceptionClose.setOnClickListener { visibility = GONE }
        }
    }

    fun animateHide(
        startDelay: Long = 0L,
        duration: Long = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
    ) {
        // The view is made visible and reset to translationY 0, so the slide always starts from
        // the resting position, even when the view was GONE.
        visibility = VISIBLE
        translationY = 0f
        animate().apply {
            interpolator = FastOutSlowInInterpolator()
            // The old listener is removed before cancel(), so cancelling a running hide does not
            // fire its GONE callback. animateShow does the same, so an in-flight hide cannot make
            // the view GONE while it is being shown.
            setListener(null)
            cancel()
            this.startDelay = startDelay
            this.duration = duration
            setListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(p0: Animator) {
                    this@BannerView.visibility = GONE
                    // The listener removes itself so that a later animation on the same animator
                    // does not inherit this GONE callback.
                    this@apply.setListener(null)
                }

                override fun onAnimationEnd(p0: Animator) {
                    this@BannerView.visibility = GONE
                    this@apply.setListener(null)
                }

                override fun onAnimationRepeat(p0: Animator) {
                }

                override fun onAnimationStart(p0: Animator) {
                }
            })
            // The target is the full measured height. A view 120 px tall slides to -120, fully
            // above its top edge.
            translationY(-measuredHeight.toFloat())
        }
    }

    fun animateShow(
        startDelay: Long = 0L,
        duration: Long = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
    ) {
        visibility = VISIBLE
        // measuredHeight is read inside the afterMeasured block, because a view that was GONE may
        // not have a current measured height.
        afterMeasured {
            translationY = -measuredHeight.toFloat()
            animate().apply {
                interpolator = FastOutSlowInInterpolator()
                setListener(null)
                cancel()
                this.startDelay = startDelay
                this.duration = duration
                translationY(0f)
            }
        }
    }

    fun hide(animated: Boolean = false) = if (animated) animateHide() else { visibility = GONE }

    fun applyOverlay(overlay: Boolean) = binding.apply {
        if (overlay) {
            this.overlay.setBackgroundColor(color(R.color.dialogOverlayBackground))
        } else {
            // With no background and isClickable set to false, the overlay neither dims the screen
            // nor takes clicks.
            this.overlay.background = null
        }
        this.overlay.isClickable = overlay
    }

    private fun showAnimated(animated: Boolean) = if (animated) animateShow() else { visibility = VISIBLE }

    fun showException(text: String, overlay: Boolean, animated: Boolean = false, hideAfter: Long = 0) {
        autoHideJob?.cancel()
        applyOverlay(overlay)
        binding.run {
            bannerExceptionLinear.setBackgroundColor(color(R.color.bannerExceptionBackground))
            bannerExceptionTxt.setTextColor(color(R.color.bannerExceptionForeground))
            bannerExceptionTxt.text = text
            bannerExceptionClose.visibility = GONE
            bannerExceptionClose.setOnClickListener(null)
        }
        showAnimated(animated)

        // A hideAfter of 0 or less leaves the banner up until it is hidden. A value of 3000 hides
        // it after 3 seconds, using the same animated flag as the show. If findLifecycleScope
        // returns null, no timer starts and autoHideJob becomes null.
        if (hideAfter > 0L) {
            autoHideJob = findLifecycleScope()?.launch {
                delay(hideAfter)
                this@BannerView.hide(animated)
            }
        }
    }
}
