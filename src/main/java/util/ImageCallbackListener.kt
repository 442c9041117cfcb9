package util

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Reports the outcome of a Glide load to [onFailure] or [onSuccess]; Glide still sets the image
 * (or the error drawable) on the target itself.
 */
class ImageCallbackListener(
    private val onFailure: () -> Unit,
    private val onSuccess: () -> Unit,
) : RequestListener<Drawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        onFailure()
        // False lets Glide go on to set the error drawable on the target.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        onSuccess()
        // False lets Glide set the image on the target; true would leave that to this listener.
        return false
    }
}
