package tv.accedo.one.app.customview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.maoritelevision.newsapp.R
import utils.ViewUtils

/**
 * The empty or error state of a screen: an icon, a title, a description and an optional button.
 */
class NoResultView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val icon: ImageView
    private val title: TextView
    private val description: TextView
    private val button: Button

    init {
        ViewUtils.inflate(context, R.layout.no_result_view, this, true)
        orientation = VERTICAL
        icon = findViewById<ImageView>(R.id.no_result_icon)!!
        title = findViewById<TextView>(R.id.no_result_title)!!
        description = findViewById<TextView>(R.id.no_result_description)!!
        button = findViewById<Button>(R.id.no_result_button)!!
    }

    fun setIconDrawable(drawable: Drawable?) {
        icon.setImageDrawable(drawable)
        icon.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun setDescription(text: String) {
        description.text = text
    }

    /** Shows a button with [text] that runs [onClick]. */
    fun setButton(text: String, onClick: () -> Unit) {
        button.text = text
        button.setOnClickListener { onClick() }
        button.visibility = View.VISIBLE
    }
}
