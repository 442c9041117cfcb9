package tv.accedo.one.app.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.maoritelevision.newsapp.R

/** The cast framework's options, named in the manifest: the receiver app, and the expanded controls for its media. */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions = CastOptions.Builder()
        .setReceiverApplicationId(context.getString(R.string.cast_receiver_app_id))
        .setCastMediaOptions(CastMediaOptions.Builder().setExpandedControllerActivityClassName(ExpandedControlsActivity::class.java.name).build())
        .build()

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
