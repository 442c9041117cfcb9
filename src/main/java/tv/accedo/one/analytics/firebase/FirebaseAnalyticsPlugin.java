/*
 * Sends app analytics events to Firebase Analytics, keeping only the events and properties that
 * the analytics configuration allows. A plugin is built through FACTORY or the constructor, which
 * keeps the config and the Firebase instance. setConsentState later stores the consent state and
 * turns collection and the personalised-ads user property on or off. track(String, ...) drops
 * events the config does not list and copies allowed properties into a Bundle. It then logs a
 * screen view, updates user identity for login and logout, or logs the event under a name with
 * dots changed to underscores.
 */
package tv.accedo.one.analytics.firebase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kotlin.text.StringsKt;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import logging.Logger;

import tv.accedo.one.core.model.config.AnalyticsConfig;
import tv.accedo.one.core.model.config.S3Config;
import tv.accedo.one.core.model.content.ContentItem;
import tv.accedo.one.core.plugins.interfaces.AnalyticsPlugin;
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin;
import tv.accedo.one.core.plugins.interfaces.VideoAds;
import tv.accedo.one.core.plugins.interfaces.VideoPlayer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class FirebaseAnalyticsPlugin implements AnalyticsPlugin {

    /**
     * Null until setConsentState is first called; both setConsentState and the login/logout branch
     * of track read a null state as not opted out.
     */
    private ConsentManagementPlugin.ConsentState consentState;

    private final AnalyticsConfig analyticsConfig;

    private final FirebaseAnalytics firebase;

    /**
     * Builds a new plugin on each call, rejecting a null application or config before Firebase is
     * looked up.
     */
    public static final AnalyticsPlugin.Factory FACTORY = new AnalyticsPlugin.Factory() {
        @Override
        public AnalyticsPlugin create(Application application, AnalyticsConfig analyticsConfig) {
            Intrinsics.checkNotNullParameter(application, "application");
            Intrinsics.checkNotNullParameter(analyticsConfig, "analyticsConfig");

            return new FirebaseAnalyticsPlugin(application, analyticsConfig);
        }
    };

    public static final FirebaseAnalyticsPlugin.Companion Companion = new FirebaseAnalyticsPlugin.Companion(null);

    public FirebaseAnalyticsPlugin(Application application, AnalyticsConfig analyticsConfig) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(analyticsConfig, "analyticsConfig");

        this.analyticsConfig = analyticsConfig;

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application);
        Intrinsics.checkNotNullExpressionValue(firebaseAnalytics, "getInstance(application)");
        this.firebase = firebaseAnalytics;
    }

    public void crash(Throwable error) {
        AnalyticsPlugin.super.crash(error);
    }

    public void flush() {
        AnalyticsPlugin.super.flush();
    }

    public final AnalyticsConfig getAnalyticsConfig() {
        return this.analyticsConfig;
    }

    public ConsentManagementPlugin.ConsentState getConsentState() {
        return this.consentState;
    }

    public final FirebaseAnalytics getFirebase() {
        return this.firebase;
    }

    public List<String> getMandatoryEvents() {
        return AnalyticsPlugin.super.getMandatoryEvents();
    }

    /**
     * Only an explicit opt-out disables anything: allowPersonalisedAds is false only when
     * getOptOut() is exactly TRUE, so a null state, a null optOut or FALSE all give true. The same
     * flag sets the user property, as the string "true" or "false", and decides whether Firebase
     * collects at all.
     */
    public void setConsentState(ConsentManagementPlugin.ConsentState state) {
        this.consentState = state;

        ConsentManagementPlugin.ConsentState currentState = this.getConsentState();
        boolean allowPersonalisedAds = !Intrinsics.areEqual(currentState == null ? null : currentState.getOptOut(), Boolean.TRUE);
        this.firebase.setUserProperty("allow_personalized_ads", String.valueOf(allowPersonalisedAds));
        this.firebase.setAnalyticsCollectionEnabled(allowPersonalisedAds);
        Logger.debug("user property: allow_personalized_ads is now: " + allowPersonalisedAds + "; setAnalyticsCollectionEnabled: " + allowPersonalisedAds);
    }

    public void track(Activity activity, VideoPlayer videoPlayer, List<? extends VideoAds> videoAds, ContentItem videoItem, S3Config s3Config) {
        AnalyticsPlugin.super.track(activity, videoPlayer, videoAds, videoItem, s3Config);
    }

    public void track(String event, Map<String, String> properties, Map<String, String> propertiesOverrides, Map<String, String> eventNameOverrides) {
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(properties, "properties");
        Intrinsics.checkNotNullParameter(propertiesOverrides, "propertiesOverrides");
        Intrinsics.checkNotNullParameter(eventNameOverrides, "eventNameOverrides");

        // Events missing from the config's events map are ignored entirely, login and logout
        // included; the list stored for an event names the property keys it may carry.
        List allowedEventProperties = this.analyticsConfig.getEvents().get(event);
        if (allowedEventProperties == null) {
            return;
        }

        // eventNameOverrides only renames what is logged; the switch below still matches on the
        // original event string.
        String eventName = eventNameOverrides.get(event);
        if (eventName == null) {
            eventName = event;
        }

        Bundle eventProperties = new Bundle();

        Iterator entries = properties.entrySet().iterator();

        Entry allowedProperty;
        while (entries.hasNext()) {
            allowedProperty = (Entry) entries.next();
            if (allowedEventProperties.contains(allowedProperty.getKey())) {
                eventProperties.putString((String) allowedProperty.getKey(), (String) allowedProperty.getValue());
            }
        }

        // Overrides are copied after the base properties, so the override wins for an allowed key
        // present in both: properties {a=1}, overrides {a=2} and allowed [a] put a=2 in the
        // bundle.
        entries = propertiesOverrides.entrySet().iterator();

        while (entries.hasNext()) {
            allowedProperty = (Entry) entries.next();
            if (allowedEventProperties.contains(allowedProperty.getKey())) {
                eventProperties.putString((String) allowedProperty.getKey(), (String) allowedProperty.getValue());
            }
        }

        // The hash only narrows the candidates; each case confirms with equals, and a mismatch
        // falls through to a plain logEvent, so a colliding event is still logged.
        switch (event.hashCode()) {
            case -88271129:
                if (event.equals("screen.view")) {
                    // screen_class and screen_name come from the unfiltered properties map, so
                    // they are set even when screenType or screenTitle are not whitelisted, and
                    // overrides do not change them.
                    eventProperties.putString("screen_class", properties.get("screenType"));
                    eventProperties.putString("screen_name", properties.get("screenTitle"));
                    this.firebase.logEvent("screen_view", eventProperties);
                    break;
                }
            default:
                // Dots become underscores before logging, so an event named "video.play" is sent
                // as "video_play".
                this.firebase.logEvent(StringsKt.replace(eventName, ".", "_", false), eventProperties);
                break;
            case 441342385:
            case 796718146:
                // Login and logout both refresh the user id, collection flag and user properties
                if (event.equals("action.login") || event.equals("action.logout")) {
                    // No event is logged on this path. userId comes from the raw properties map
                    // and is null when absent. Collection follows the same opt-out rule as
                    // setConsentState, and the loop below turns every entry of properties into a
                    // user property, ignoring the whitelist and overrides.
                    this.firebase.setUserId(properties.get("userId"));
                    FirebaseAnalytics analytics = this.firebase;
                    ConsentManagementPlugin.ConsentState state = this.getConsentState();
                    analytics.setAnalyticsCollectionEnabled(!Intrinsics.areEqual(state == null ? null : state.getOptOut(), Boolean.TRUE));
                    Iterator userProperties = properties.entrySet().iterator();

                    while (userProperties.hasNext()) {
                        Entry p = (Entry) userProperties.next();
                        this.getFirebase().setUserProperty((String) p.getKey(), (String) p.getValue());
                    }
                    break;
                }

                // Reached when the hash matched a login or logout case but the string was neither.
                this.firebase.logEvent(StringsKt.replace(eventName, ".", "_", false), eventProperties);
        }

        // The bundle shown holds only whitelisted properties, not the user properties set for
        // login or logout.
        Logger.debug("Event " + event + ": " + eventProperties);
    }

    public void trackCustomEvent(String event, Map<String, String> properties, Map<String, String> propertiesOverrides, Map<String, String> eventNameOverrides) {
        AnalyticsPlugin.super.trackCustomEvent(event, properties, propertiesOverrides, eventNameOverrides);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
