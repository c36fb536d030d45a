// Stand-in for the speech SDK's open-session info (com.ixnotec.speechanywhere.internal.core.AndroidOpenSessionInfo,
// a value type of the vendor's native core, which is not bundled): holds the values of the open session.
package com.ixnotec.speechanywhere.internal.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The open speech session: its id (empty when none is open), the request and event counters and the server's
 * capabilities. updateParamValuesFromJson takes the values from JSON with the keys of the JS bridge's
 * openSession message (sessionId, logLevel, playbackCapability, serverVersion, requestId, eventId and the
 * capability flags); keys that are absent leave their value as it was.
 */
public class AndroidOpenSessionInfo {
    private String sessionId;
    private int logLevel = 0;
    private int playBackCapabilityLevel = 0;
    private String serverVersion = "";
    private int requestId0 = 0;
    private int requestId1 = 0;
    private int eventId = 0;
    private boolean multiVuiFormCapable = false;
    private boolean embeddedFieldsCapable = false;
    private boolean truncateAudioCapable = false;
    private boolean documentContinuationCapable = false;
    private boolean refreshAutoTextsCapable = false;
    private boolean refreshSbsCommandsCapable = false;
    private boolean realtimeKpiEnabled = false;
    private boolean speechBarMenuContentCapable = false;

    public AndroidOpenSessionInfo(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public int getPlayBackCapabilityLevel() {
        return playBackCapabilityLevel;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public int getRequestId0() {
        return requestId0;
    }

    public void setRequestId0(int requestId0) {
        this.requestId0 = requestId0;
    }

    public void setRequestId1(int requestId1) {
        this.requestId1 = requestId1;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public boolean getMultiVuiFormCapable() {
        return multiVuiFormCapable;
    }

    public boolean getEmbeddedFieldsCapable() {
        return embeddedFieldsCapable;
    }

    public boolean getTruncateAudioCapable() {
        return truncateAudioCapable;
    }

    public boolean getDocumentContinuationCapable() {
        return documentContinuationCapable;
    }

    public boolean getRefreshAutoTextsCapable() {
        return refreshAutoTextsCapable;
    }

    public boolean getRefreshSbsCommandsCapable() {
        return refreshSbsCommandsCapable;
    }

    public boolean getRealtimeKpiEnabled() {
        return realtimeKpiEnabled;
    }

    public boolean getSpeechBarMenuContentCapable() {
        return speechBarMenuContentCapable;
    }

    /** A requestId sets both request counters. */
    public void updateParamValuesFromJson(JSONObject json) throws JSONException {
        if (json.has("sessionId")) {
            sessionId = json.getString("sessionId");
        }
        if (json.has("logLevel")) {
            logLevel = json.getInt("logLevel");
        }
        if (json.has("playbackCapability")) {
            playBackCapabilityLevel = json.getInt("playbackCapability");
        }
        if (json.has("serverVersion")) {
            serverVersion = json.getString("serverVersion");
        }
        if (json.has("requestId")) {
            requestId0 = json.getInt("requestId");
            requestId1 = requestId0;
        }
        if (json.has("eventId")) {
            eventId = json.getInt("eventId");
        }
        if (json.has("multiVuiFormCapable")) {
            multiVuiFormCapable = json.getBoolean("multiVuiFormCapable");
        }
        if (json.has("embeddedFieldsCapable")) {
            embeddedFieldsCapable = json.getBoolean("embeddedFieldsCapable");
        }
        if (json.has("truncateAudioCapable")) {
            truncateAudioCapable = json.getBoolean("truncateAudioCapable");
        }
        if (json.has("documentContinuationCapable")) {
            documentContinuationCapable = json.getBoolean("documentContinuationCapable");
        }
        if (json.has("refreshAutotextsCapable")) {
            refreshAutoTextsCapable = json.getBoolean("refreshAutotextsCapable");
        }
        if (json.has("refreshSbsCommandsCapable")) {
            refreshSbsCommandsCapable = json.getBoolean("refreshSbsCommandsCapable");
        }
        if (json.has("realtimeKpiEnabled")) {
            realtimeKpiEnabled = json.getBoolean("realtimeKpiEnabled");
        }
        if (json.has("speechBarMenuContentCapable")) {
            speechBarMenuContentCapable = json.getBoolean("speechBarMenuContentCapable");
        }
    }
}
