package widgets

import com.maoritelevision.newsapp.R

/** The keys of the tags that a page sets on its widgets. */
object ViewTags {
    /** True once the widget has been populated. */
    @JvmField
    val POPULATED = R.id.view_tag_populated

    /** The page template or container that the widget shows. */
    @JvmField
    val COMPONENT = R.id.view_tag_component

    /** A binding context of the widget's own, merged over the page's. */
    @JvmField
    val BINDING_CONTEXT = R.id.view_tag_binding_context
}
