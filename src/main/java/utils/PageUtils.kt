package utils

import android.content.Context
import com.maoritelevision.newsapp.R
import tv.accedo.one.core.model.config.Menu
import tv.accedo.one.core.model.config.MenuItem
import tv.accedo.one.dynamicui.components.page.BasePageView

/** The menu entry that opens the page [pageId], or null when no entry does. */
fun Menu.findPageEntry(@Suppress("UNUSED_PARAMETER") context: Context, pageId: String): MenuItem? =
    items.firstOrNull { it.pageId == pageId }

/** Whether pages start below the TV menu on this device, whatever the menu's style (`needs_top_menu_padding`). */
fun Context?.needsTopMenuPadding(): Boolean = this?.resources?.getBoolean(R.bool.needs_top_menu_padding) == true

/** Starts the page's content [px] lower; the content still scrolls up under what covers the top. */
fun BasePageView.setTopOffset(px: Int) = setPadding(paddingLeft, px, paddingRight, paddingBottom)
