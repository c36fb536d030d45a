package com.ixravio.ion.apiclient.versioning;

import com.ixravio.ion.gson.IonModel;

/**
 * Gson model of the application version check reply: whether this version is the latest, how
 * many days it has left, and where to get the update.
 */
public class VersioningResponse extends IonModel {

    private boolean latestVersion;
    private int daysTillExpired;
    private String updateUrl;

    public boolean isLatestVersion() {
        return latestVersion;
    }

    public int getDaysTillExpired() {
        return daysTillExpired;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
