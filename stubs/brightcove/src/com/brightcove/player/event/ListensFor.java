/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.event;

/** Names the events that a component listens for. */
public @interface ListensFor {
    String[] events();
}
