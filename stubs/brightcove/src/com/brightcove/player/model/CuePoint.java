/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.model;

/** A point in a video where something (an ad) happens. */
public class CuePoint {
}
