// Stand-in for the speech SDK's native core (com.ixnotec.speechanywhere.internal.core.AndroidSdkCore, a wrapper
// over the vendor's native library, which is not bundled): it holds the session and the client connection a host
// sets and hands them back, keeping the native core's method names; no server list or correction mode is set here.
package com.ixnotec.speechanywhere.internal.core;

/**
 * The open session and the client connection, as a host set them; no server list and no correction mode.
 */
public class AndroidSdkCore {
    private final String serverUrlList = "";
    private final String activeServerUrl = "";
    private final AndroidOpenSessionInfo openSessionInfo = new AndroidOpenSessionInfo("");
    private AndroidClientConnectionInfo clientConnectionInfo = new AndroidClientConnectionInfo("", "", "", "");
    private final boolean correctionModeCapable = false;
    private final boolean correctionModeEnabled = false;

    /** The server URL list (JSON array text); none is set here. */
    public String GetServerUrlList() {
        return serverUrlList;
    }

    public String GetActiveServerUrl() {
        return activeServerUrl;
    }

    /** An empty session id means no session is open. */
    public AndroidOpenSessionInfo GetOpenSessionInfo() {
        return openSessionInfo;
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

    public boolean IsCorrectionModeEnabled() {
        return correctionModeEnabled;
    }
}
