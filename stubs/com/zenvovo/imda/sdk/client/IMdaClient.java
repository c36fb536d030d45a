// Stand-in for the IMDA SDK's client interface (com.zenvovo.imda.sdk.client.IMdaClient): the members MdaStubClient implements.
package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.Map;

public interface IMdaClient {

    MdaSdkResult checkCanSetUserCredentials();

    void connect(IMdaServiceConnectionListener listener);

    void disconnect();

    boolean isConnected();

    MdaState getMdaState() throws MdaSdkException;

    long getServerApiVersion() throws MdaSdkException;

    void log(MdaLogSeverity severity, String message);

    IMdaUserCredentials getUserCredentials() throws MdaSdkException;

    IMdaUserCredentials getUserCredentials(CredentialField... fields) throws MdaSdkException;

    IMdaUserCredentials getUserCredentials(String... fieldIds) throws MdaSdkException;

    IMdaUserIdentity getUserIdentity() throws MdaSdkException;

    void setUserCredentials(Map<CredentialField, SecureString> credentials) throws MdaSdkException;

    void subscribeForMdaEvent(MdaEvent event, IMdaEventsListener listener) throws MdaSdkException;

    void subscribeForMdaEvents(IMdaEventsListener listener) throws MdaSdkException;

    void unsubscribeFromMdaEvents();
}
