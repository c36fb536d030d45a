// Stand-in for the speech SDK's native core (com.ixnotec.speechanywhere.internal.core.AndroidSdkCore, a wrapper
// over the vendor's native library, which is not bundled): it only holds the values a host sets and hands them
// back, keeping the native core's method names.
package com.ixnotec.speechanywhere.internal.core;

/**
 * Server URLs, the open session, the client connection and the correction-mode flags, as a host set them.
 */
public class AndroidSdkCore {
    private String serverUrlList = "";
    private String activeServerUrl = "";
    private AndroidOpenSessionInfo openSessionInfo = new AndroidOpenSessionInfo("");
    private AndroidClientConnectionInfo clientConnectionInfo = new AndroidClientConnectionInfo("", "", "", "");
    private boolean correctionModeCapable = false;
    private boolean correctionModeEnabled = false;

    /** A JSON array of server URLs as text, e.g. ["http://127.0.0.1:8080"]; "" when none is set. */
    public String GetServerUrlList() {
        return serverUrlList;
    }

    public void SetServerUrlList(String serverUrlList) {
        this.serverUrlList = serverUrlList;
    }

    public String GetActiveServerUrl() {
        return activeServerUrl;
    }

    public void SetActiveServerUrl(String activeServerUrl) {
        this.activeServerUrl = activeServerUrl;
    }

    /** An empty session id means no session is open. */
    public AndroidOpenSessionInfo GetOpenSessionInfo() {
        return openSessionInfo;
    }

    public void SetOpenSessionInfo(AndroidOpenSessionInfo openSessionInfo) {
        this.openSessionInfo = openSessionInfo;
    }

    public AndroidClientConnectionInfo GetClientConnectionInfo() {
        return clientConnectionInfo;
    }

    public void SetClientConnectionInfo(AndroidClientConnectionInfo clientConnectionInfo) {
        this.clientConnectionInfo = clientConnectionInfo;
    }

    public boolean IsCorrectionModeCapable() {
        return correctionModeCapable;
    }

    public void SetCorrectionModeCapable(boolean correctionModeCapable) {
        this.correctionModeCapable = correctionModeCapable;
    }

    public boolean IsCorrectionModeEnabled() {
        return correctionModeEnabled;
    }

    public void SetCorrectionModeEnabled(boolean correctionModeEnabled) {
        this.correctionModeEnabled = correctionModeEnabled;
    }
}
