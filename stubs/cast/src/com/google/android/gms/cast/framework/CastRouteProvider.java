/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): the provider of the one device's route, which the cast button's
 * route dialog lists for the options' receiver app.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import com.google.android.gms.cast.CastMediaControlIntent;

class CastRouteProvider extends MediaRouteProvider {
    static final String DEVICE_NAME = "Living room TV";

    CastRouteProvider(Context context, String appId) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(CastMediaControlIntent.categoryForCast(appId));
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
            .addRoute(new MediaRouteDescriptor.Builder("device", DEVICE_NAME).addControlFilter(filter).build())
            .build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
        };
    }
}
