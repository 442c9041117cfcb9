package tv.accedo.one.app.cast

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

/** The cast framework's full-screen controls of the media playing on the cast device. */
class ExpandedControlsActivity : ExpandedControllerActivity()
