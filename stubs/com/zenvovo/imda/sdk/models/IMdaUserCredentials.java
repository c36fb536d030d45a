// Stand-in for the IMDA SDK's user credentials model (com.zenvovo.imda.sdk.models.IMdaUserCredentials); no member is called here.
package com.zenvovo.imda.sdk.models;

public interface IMdaUserCredentials {
}
