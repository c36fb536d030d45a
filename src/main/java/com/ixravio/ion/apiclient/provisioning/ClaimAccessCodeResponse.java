package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

/**
 * Gson model of the reply to claiming an access code. An empty username means a shared badge.
 */
public class ClaimAccessCodeResponse extends IonModel {

    private String username;

    public String getUsername() {
        return username;
    }
}
