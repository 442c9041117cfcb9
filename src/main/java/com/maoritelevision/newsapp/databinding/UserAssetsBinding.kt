/*
 * Inflates the user_assets layout and keeps its root together with five child views looked up by
 * id, so callers use them as fields instead of searching the tree. The constructor is private, so
 * inflate is the only way to get an instance.
 */
package com.maoritelevision.newsapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.maoritelevision.newsapp.R
import tv.accedo.one.app.customview.LoadingView
import tv.accedo.one.app.customview.NoResultView
import tv.accedo.one.app.customview.OneNavigationBar
import tv.accedo.one.dynamicui.components.page.OnePageView

/** View binding of layout user_assets. */
class UserAssetsBinding private constructor(
    val root: View,
    @JvmField val loadingView: LoadingView,
    @JvmField val swipeRefresh: SwipeRefreshLayout,
    @JvmField val noResultView: NoResultView,
    @JvmField val pageView: OnePageView,
    @JvmField val navigationBar: OneNavigationBar,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UserAssetsBinding {
            // With attachToParent true, LayoutInflater returns the parent instead of the layout's
            // own root, and that parent becomes root here.
            val root = inflater.inflate(R.layout.user_assets, parent, attachToParent)
            // Each !! throws as soon as an id is missing, so a layout without one of these views
            // fails at inflation and not later.
            return UserAssetsBinding(
                root,
                root.findViewById<LoadingView>(R.id.loading_view)!!,
                root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!,
                root.findViewById<NoResultView>(R.id.no_result_view)!!,
                root.findViewById<OnePageView>(R.id.page_view)!!,
                root.findViewById<OneNavigationBar>(R.id.navigation_bar)!!,
            )
        }
    }
}
