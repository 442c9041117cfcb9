/* Stand-in for Google Play services' cast framework (a host program that can't be had here): the app's options, named in its manifest. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
