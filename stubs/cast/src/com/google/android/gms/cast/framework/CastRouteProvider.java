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

class CastRouteProvider extends MediaRouteProvider {
    static final String DEVICE_NAME = "Living room TV";

    /** The one device's route, in the cast category of the options' receiver app. */
    CastRouteProvider(Context context, String category) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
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
