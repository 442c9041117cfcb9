package images

import androidx.annotation.DrawableRes
import com.maoritelevision.newsapp.R

/** The app's own stand-in images. */
object ImageResources {
    /** Shown for an image that is missing or could not be loaded. */
    @DrawableRes
    val FALLBACK: Int = R.drawable.image_fallback

    /** Shown for an image that could not be loaded, when no fallback is asked for. */
    @DrawableRes
    val ERROR: Int = R.drawable.image_error
}
