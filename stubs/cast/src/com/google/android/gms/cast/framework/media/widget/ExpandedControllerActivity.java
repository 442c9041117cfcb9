/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): the expanded controls, a plain activity showing the title of the
 * media on the device.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Extends Activity here; the real one extends AppCompatActivity.
 */
public class ExpandedControllerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        MediaInfo media = session == null ? null : session.getRemoteMediaClient().getMediaInfo();
        TextView title = new TextView(this);
        title.setText(media == null ? null : media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        setContentView(title);
    }
}
