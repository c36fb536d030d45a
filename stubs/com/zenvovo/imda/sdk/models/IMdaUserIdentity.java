// Stand-in for the IMDA SDK's model of the user signed in to the MDA app (com.zenvovo.imda.sdk.models.IMdaUserIdentity).
package com.zenvovo.imda.sdk.models;

public interface IMdaUserIdentity {

    String getUsername();
}
