package tv.accedo.one.app.customview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.maoritelevision.newsapp.R
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.NavigationBarItem
import tv.accedo.one.core.model.components.NavigationBarTemplate
import tv.accedo.one.core.model.config.S3Config
import utils.ViewUtils

/**
 * The top bar of a screen: a toolbar whose look follows the page's navigation-bar template, with
 * a text item bound against the screen's binding context.
 */
class OneNavigationBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val toolbar: Toolbar
    private val title: TextView

    /** How the bar follows the page's scrolling; the page applies it. */
    var scrollBehavior = NavigationBarTemplate.NavigationBarScrollBehavior.FIXED
        private set

    init {
        ViewUtils.inflate(context, R.layout.one_navigation_bar, this, true)
        toolbar = findViewById<Toolbar>(R.id.navigation_toolbar)!!
        title = findViewById<TextView>(R.id.navigation_title)!!
    }

    /** Applies [style]: NONE hides the bar, OPAQUE fills it, TRANSLUCENT and GRADIENT let the page show through. */
    fun setup(
        config: S3Config,
        style: NavigationBarTemplate.NavigationBarStyle,
        scrollBehavior: NavigationBarTemplate.NavigationBarScrollBehavior,
    ) {
        visibility = if (style == NavigationBarTemplate.NavigationBarStyle.NONE) GONE else VISIBLE
        setBackgroundColor(
            when (style) {
                NavigationBarTemplate.NavigationBarStyle.OPAQUE -> ViewUtils.getColor(this, R.color.navigationBarBackground)
                NavigationBarTemplate.NavigationBarStyle.TRANSLUCENT -> ViewUtils.getColor(this, R.color.dialogOverlayBackground)
                else -> Color.TRANSPARENT
            }
        )
        this.scrollBehavior = scrollBehavior
    }

    /** Shows [navigationBarItem]'s text, resolved against [bindingContext]. */
    fun setItem(navigationBarItem: NavigationBarItem, bindingContext: BindingContext) {
        title.text = bindingContext.resolve(navigationBarItem.value)
    }
}
