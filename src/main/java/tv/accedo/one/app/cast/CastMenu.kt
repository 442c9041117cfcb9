package tv.accedo.one.app.cast

import androidx.appcompat.app.AppCompatActivity
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory

/** The player's cast button: it picks a cast device through the cast framework. */
class CastMenu(private val activity: AppCompatActivity, @Suppress("UNUSED_PARAMETER") castViewModel: CastViewModel) {
    fun attach(button: MediaRouteButton) {
        CastButtonFactory.setUpMediaRouteButton(activity.applicationContext, button)
    }
}
