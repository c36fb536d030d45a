// Stand-in for the speech SDK's session settings (the type SdkContext.getSessionSettings() returns; part of the
// vendor SDK that is not bundled, real name unknown): the dictation topic and language a host chose.
package com.ixnotec.speechanywhere.internal;

/**
 * Topic (e.g. "GeneralMedicine") and language (e.g. "en" or "en-US") of a dictation session.
 */
public class SessionSettings {
    private final String topic;
    private final String language;

    public SessionSettings(String topic, String language) {
        this.topic = topic;
        this.language = language;
    }

    public String getTopic() {
        return topic;
    }

    public String getLanguage() {
        return language;
    }
}
