package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

/**
 * Gson model of one element of the access code region check reply; the id is the region id.
 */
public class RegionCheckAccessCodeResponse extends IonModel {

    private String id;

    public String getId() {
        return id;
    }
}
