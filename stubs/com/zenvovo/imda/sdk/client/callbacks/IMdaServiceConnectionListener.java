// Stand-in for the IMDA SDK's connection callback (com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener).
package com.zenvovo.imda.sdk.client.callbacks;

import com.zenvovo.imda.sdk.common.MdaSdkResult;

public interface IMdaServiceConnectionListener {

    void onConnected();

    void onConnectionFailed(MdaSdkResult reason);
}
