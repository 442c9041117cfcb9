/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.event;

public class EventEmitterImpl extends EventEmitter {
}
