/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.model;

public enum DeliveryType { DASH, HLS, MP4, UNKNOWN }
