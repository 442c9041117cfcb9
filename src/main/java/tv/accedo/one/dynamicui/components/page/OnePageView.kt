/*
 * Builds a page of child widget views from a page response, binds each child to a binding context,
 * and populates each child lazily once it is visible. setPage adds an optional base template view
 * and then one view per container. setBindingContext binds every child, marks the page ready and
 * starts the first populate pass. After that, scroll-state changes, global layouts and global
 * binding updates trigger repopulation or rebinding. Populate requests are ignored until
 * setBindingContext has run.
 */
package tv.accedo.one.dynamicui.components.page

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import bindings.GlobalBindingContext
import extensions.findLifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.ContainerBindable
import tv.accedo.one.core.model.components.complex.ContainerComponent
import tv.accedo.one.core.model.components.complex.PageResponse
import utils.ViewUtils
import widgets.ViewTags
import widgets.WidgetDispatcher

open class OnePageView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : BasePageView(context, attrs, defStyleAttr, defStyleRes), Observer<BindingContext>,
    ViewTreeObserver.OnGlobalLayoutListener {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    /**
     * Starts as the global context. onChanged merges updates into it, while setBindingContext
     * replaces it outright.
     */
    private var bindingContext: BindingContext = GlobalBindingContext

    /**
     * Stays false until setBindingContext finishes, so populate requests from early layouts or
     * scrolls are dropped.
     */
    private var ready = false

    // Populates every visible child that has not been populated yet
    private val updateRunnable = Runnable {
        children.forEach {
            // Comparing with true makes a missing tag count as not populated. Once the tag is set,
            // the child is never populated again by this runnable.
            val populated = it.getTag(ViewTags.POPULATED) == true
            if (!populated) {
                // Invisible children stay untagged and are retried on the next pass. The tag is
                // set even on non-widget children, so they are skipped afterwards.
                if (isChildVisible(it)) {
                    (it as? WidgetDispatcher.WidgetView)?.populate()
                    it.setTag(ViewTags.POPULATED, true)
                }
            }
        }
    }

    init {
        clipChildren = false
        clipToPadding = false

        // Every state change cancels a pending pass. On TV only idle reposts it, elsewhere idle or
        // dragging does, so any other state leaves nothing scheduled until one of those arrives.
        setOnScrollStateChanged {
            removeUpdateCallback()
            if (if (ViewUtils.isTv(this.context)) {
                    it == BasePageView.SCROLL_STATE_IDLE
                } else {
                    it == BasePageView.SCROLL_STATE_IDLE || it == BasePageView.SCROLL_STATE_DRAGGING
                }
            ) {
                requestPopulate(true)
            }
        }

    }

    override fun onGlobalLayout() {
        requestPopulate(true)
    }

    /**
     * Observing global updates and layouts only while the window is visible stops hidden pages
     * from rebinding or populating.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) {
            this.findViewTreeLifecycleOwner()?.let {
                GlobalBindingContext.updates().observe(it, this)
            }
            viewTreeObserver.addOnGlobalLayoutListener(this)
        } else {
            GlobalBindingContext.updates().removeObserver(this)
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    private fun removeUpdateCallback() = removeCallbacks(updateRunnable)

    /**
     * Each widget is rebound with the merged context, extended by its container model and merged
     * with its own binding-context tag, then refreshed. If no lifecycle scope is found, the merge
     * is kept but nothing is rebound.
     */
    override fun onChanged(globalContext: BindingContext) {
        bindingContext = bindingContext.merge(globalContext)
        findLifecycleScope()?.launch(Dispatchers.Main) {
            children.forEach { child ->
                val model = (child.getTag(ViewTags.COMPONENT) as? ContainerComponent)?.let { ContainerBindable(
                    it
                ) }
                val dataBindingContext = child.getTag(ViewTags.BINDING_CONTEXT) as? BindingContext

                (child as? WidgetDispatcher.WidgetView)?.run {
                    bindingContext.extend(model).merge(dataBindingContext).let {
                        bind(it)
                    }
                }
            }
            // Probe for updates to the feed
            children.forEach {
                (it as? WidgetDispatcher.WidgetView)?.refresh()
            }
        }

    }

    /**
     * Cancelling before posting debounces requests: a burst of layouts at 0, 100 and 200 ms yields
     * a single pass at 450 ms.
     */
    private fun requestPopulate(delayed: Boolean = false) {
        if (!ready) return

        removeUpdateCallback()
        if (delayed) {
            postDelayed(updateRunnable, DELAY_LOAD_TIME)
        } else {
            post(updateRunnable)
        }
    }

    suspend fun setBindingContext(context: BindingContext) {
        bindingContext = context
        this.children.forEach { child ->
            val model = (child.getTag(ViewTags.COMPONENT) as? ContainerComponent)?.let { ContainerBindable(it) }
            val dataBindingContext = child.getTag(ViewTags.BINDING_CONTEXT) as? BindingContext
            (child as? WidgetDispatcher.WidgetView)?.run {
                // Binds against the passed context the same way onChanged does, then refreshes
                // each widget.
                bind(context.extend(model).merge(dataBindingContext))
            }
        }

        // Probe for updates to the feed
        children.forEach {
            (it as? WidgetDispatcher.WidgetView)?.refresh()
        }
        ready = true
        // This first pass is posted without delay, so visible children populate on the next frame.
        requestPopulate()
    }


    suspend fun setPage(
        response: PageResponse,
        widgetDispatcher: WidgetDispatcher,
        triggers: WidgetDispatcher.Triggers
    ): OnePageView {
        // Clears earlier children and scroll position so the page can be rebuilt.
        removeAllViews()
        scrollTo(0, 0)

        val orientation = ViewUtils.getOrientation(context)
        // If no template exists for the current orientation, no base view is added and containers
        // get empty page properties.
        val baseTemplate = response.pageComponent.pageTemplates.template[orientation]
        baseTemplate?.run {

            val component = widgetDispatcher.createView(
                context,
                baseTemplate.component,
                null,
                triggers,
                baseTemplate.properties
            )
            component.setTag(
                ViewTags.COMPONENT,
                baseTemplate.component
            )
            addView(component)
        }
        response.pageComponent.containerCollections.forEach {
            it.containers.forEach { item ->
                val containerTemplate = item.containerTemplate ?: return@forEach
                val template = containerTemplate.component
                val emptyFeedTemplate = item.emptyFeedTemplate
                val pageProperties = baseTemplate?.properties.orEmpty()
                val component = widgetDispatcher.createView(
                    context,
                    template,
                    emptyFeedTemplate,
                    triggers,
                    pageProperties,
                    containerTemplate.properties
                )
                // The container item itself is tagged so the binding methods can wrap it in
                // ContainerBindable. The base view's tag only yields a model if it is a
                // ContainerComponent.
                component.setTag(
                    ViewTags.COMPONENT,
                    item
                )
                addView(component)
                // Suspends between containers, so n containers take at least 10·n ms to add.
                delay(10)
            }
        }

        return this
    }


    companion object {
        /**
         * Debounce delay in milliseconds used by delayed populate requests.
         */
        const val DELAY_LOAD_TIME = 250L
    }
}
