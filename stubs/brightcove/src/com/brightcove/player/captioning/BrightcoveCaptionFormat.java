/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.captioning;

/** The kind (MIME type), language and label of a caption source. */
public class BrightcoveCaptionFormat {
    private final String type;
    private final String language;
    private final String label;

    private BrightcoveCaptionFormat(String type, String language, String label) {
        this.type = type;
        this.language = language;
        this.label = label;
    }

    public static BrightcoveCaptionFormat createCaptionFormat(String type, String language, String label) {
        return new BrightcoveCaptionFormat(type, language, label);
    }

    public String type() {
        return type;
    }

    public String language() {
        return language;
    }

    public String label() {
        return label;
    }
}
