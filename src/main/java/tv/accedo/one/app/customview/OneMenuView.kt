package tv.accedo.one.app.customview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import bindings.GlobalBindingContext
import com.maoritelevision.newsapp.R
import tv.accedo.one.core.model.config.MenuConfig
import tv.accedo.one.core.model.config.MenuItem
import utils.ViewUtils

/**
 * The app's menu: one entry per menu item, its title translated; a click on an entry calls the
 * listener set in [setup]. The chosen entry is marked after the menu's focus style.
 */
class OneMenuView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var focusStyle = MenuConfig.FocusStyle.BOX
    /**
     * Keyed by item, so select finds an entry by equality; of two equal items only the entry added
     * last is kept in the map, though both views are shown.
     */
    private val entries = mutableMapOf<MenuItem, TextView>()

    init {
        orientation = HORIZONTAL
        setBackgroundColor(ViewUtils.getColor(this, R.color.navigationBarBackground))
    }

    /** Shows [items], marked after [focusStyle]; choosing one calls [onChoose]. */
    fun setup(items: List<MenuItem>, focusStyle: MenuConfig.FocusStyle, onChoose: (MenuItem) -> Unit) {
        this.focusStyle = focusStyle
        // Both the views and the map are cleared, so a repeated setup replaces the old entries
        // instead of adding to them.
        removeAllViews()
        entries.clear()
        items.forEach { item ->
            val entry = TextView(context).apply {
                text = GlobalBindingContext.translate(item.title)
                gravity = Gravity.CENTER
                textSize = 14f
                val padding = resources.getDimensionPixelSize(R.dimen.menu_entry_padding)
                setPadding(padding, padding, padding, padding)
                isFocusable = true
                setOnClickListener { onChoose(item) }
            }
            entries[item] = entry
            // Zero width with weight 1 shares the bar equally: with 4 items each entry gets a
            // quarter of the width.
            addView(entry, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // A fresh menu starts with no entry chosen, and every entry gets its unchosen colours.
        select(null)
    }

    /** Marks [item] as the chosen entry; null marks none. */
    fun select(item: MenuItem?) {
        entries.forEach { (entryItem, entry) ->
            val chosen = entryItem == item
            // Only the BOX style fills the chosen entry's background; any other style marks it by
            // text colour alone.
            val box = chosen && focusStyle == MenuConfig.FocusStyle.BOX
            entry.isSelected = chosen
            entry.setBackgroundColor(if (box) ViewUtils.getColor(this, R.color.buttonPrimaryBackground) else Color.TRANSPARENT)
            entry.setTextColor(
                ViewUtils.getColor(
                    this,
                    when {
                        // The boxed entry's text uses the foreground colour so it reads on the
                        // primary background.
                        box -> R.color.buttonPrimaryForeground
                        // Without a box, the chosen entry's text takes the primary background
                        // colour to stand out from the others.
                        chosen -> R.color.buttonPrimaryBackground
                        else -> R.color.navigationBarForeground
                    },
                ),
            )
        }
    }
}
