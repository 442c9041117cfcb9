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
    private val start: TextView
    private val end: TextView

    /** How the bar follows the page's scrolling; the page applies it. */
    var scrollBehavior = NavigationBarTemplate.NavigationBarScrollBehavior.FIXED
        /**
         * Only setup changes it.
         */
        private set

    init {
        ViewUtils.inflate(context, R.layout.one_navigation_bar, this, true)
        // The layout must hold these ids; a missing one throws here, when the bar is built.
        toolbar = findViewById<Toolbar>(R.id.navigation_toolbar)!!
        // The bar shows its own items; a set (empty) title keeps a support action bar made of the
        // toolbar from showing the activity's title in it.
        toolbar.title = ""
        title = findViewById<TextView>(R.id.navigation_title)!!
        start = findViewById<TextView>(R.id.navigation_start)!!
        end = findViewById<TextView>(R.id.navigation_end)!!
    }

    /** Applies [navigationBarStyle]: NONE hides the bar, OPAQUE fills it, TRANSLUCENT and GRADIENT let the page show through. */
    fun setup(
        config: S3Config,
        navigationBarStyle: NavigationBarTemplate.NavigationBarStyle,
        navigationBarScrollBehavior: NavigationBarTemplate.NavigationBarScrollBehavior,
    ) {
        // GONE takes the bar out of the layout as well as hiding it.
        visibility = if (navigationBarStyle == NavigationBarTemplate.NavigationBarStyle.NONE) GONE else VISIBLE
        setBackgroundColor(
            when (navigationBarStyle) {
                // GRADIENT and NONE fall to the transparent branch below.
                NavigationBarTemplate.NavigationBarStyle.OPAQUE -> ViewUtils.getColor(this, R.color.navigationBarBackground)
                NavigationBarTemplate.NavigationBarStyle.TRANSLUCENT -> ViewUtils.getColor(this, R.color.dialogOverlayBackground)
                else -> Color.TRANSPARENT
            }
        )
        this.scrollBehavior = navigationBarScrollBehavior
    }

    /** Shows [navigationBarItem]'s text, resolved against [bindingContext]. */
    fun setItem(navigationBarItem: NavigationBarItem, bindingContext: BindingContext) {
        // The title stays visible even when the resolved text is empty, unlike the start and end
        // items.
        title.text = bindingContext.resolve(navigationBarItem.value)
    }

    /** Shows [item] at the start of the bar; null leaves the start empty. */
    fun setStartItem(item: NavigationBarItem?, bindingContext: BindingContext) = start.show(item, bindingContext)

    /** Shows [item] in the centre of the bar (as [setItem]); null leaves the centre empty. */
    fun setCenterItem(item: NavigationBarItem?, bindingContext: BindingContext) {
        // Clearing the text keeps a previous item's title from staying on screen.
        if (item != null) setItem(item, bindingContext) else title.text = ""
    }

    /** Shows [item] at the end of the bar; null leaves the end empty. */
    fun setEndItem(item: NavigationBarItem?, bindingContext: BindingContext) = end.show(item, bindingContext)

    private fun TextView.show(item: NavigationBarItem?, bindingContext: BindingContext) {
        // A null item, or one that resolves to null, gives an empty text.
        text = item?.let { bindingContext.resolve(it.value) }.orEmpty()
        // An empty start or end item is GONE, so it takes no room in the bar.
        visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }
}
