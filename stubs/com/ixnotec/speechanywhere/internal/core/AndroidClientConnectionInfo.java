// Stand-in for the speech SDK's client connection info (com.ixnotec.speechanywhere.internal.core.
// AndroidClientConnectionInfo, a value type of the vendor's native core, which is not bundled).
package com.ixnotec.speechanywhere.internal.core;

/**
 * Who connects: the application name, the user id and the account (licence) and partner tokens the host was given.
 */
public class AndroidClientConnectionInfo {
    private final String applicationName;
    private final String userId;
    private final String accountToken;
    private final String partnerToken;

    public AndroidClientConnectionInfo(String applicationName, String userId, String accountToken, String partnerToken) {
        this.applicationName = applicationName;
        this.userId = userId;
        this.accountToken = accountToken;
        this.partnerToken = partnerToken;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountToken() {
        return accountToken;
    }

    public String getPartnerToken() {
        return partnerToken;
    }
}
