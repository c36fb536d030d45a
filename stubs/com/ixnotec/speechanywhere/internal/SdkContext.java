// Stand-in for the speech SDK's context singleton (com.ixnotec.speechanywhere.internal.SdkContext, part of the
// vendor SDK that is not bundled): holds the native core stand-in, the server URL, the session settings and the
// speech server's session cookie.
package com.ixnotec.speechanywhere.internal;

import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;

/**
 * The one SdkContext of the process. A host sets the server URL and the session settings; the web request
 * dispatcher stores the speech server's cookie here.
 */
public class SdkContext {
    private static SdkContext instance;

    private final AndroidSdkCore sdkCore = new AndroidSdkCore();
    private String serverURL = "";
    private SessionSettings sessionSettings;
    private String cookie = "";

    public static synchronized SdkContext getInstance() {
        if (instance == null) {
            instance = new SdkContext();
        }
        return instance;
    }

    public AndroidSdkCore getSdkCore() {
        return sdkCore;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    /** Null until a host sets it; the JS bridge then sends topic "GeneralMedicine" and language "en". */
    public SessionSettings getSessionSettings() {
        return sessionSettings;
    }

    public void setSessionSettings(SessionSettings sessionSettings) {
        this.sessionSettings = sessionSettings;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
