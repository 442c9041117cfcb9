/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.analytics;

/** The account, source and destination that the player's analytics report. */
public class Analytics {
    private String account = "";
    private String source = "";
    private String destination = "";

    public void setAccount(String account) {
        this.account = account;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getAccount() {
        return account;
    }
}
