/*
 * Stands in for a working client when setup fails, so every operation reports the same stored
 * MdaSdkResult. Methods that return data or register listeners throw MdaSdkException with a
 * message built from that result. connect reports the result asynchronously through the listener
 * on the main thread, while disconnect, log and unsubscribeFromMdaEvents do nothing. The result is
 * fixed at construction, so callers see the same reason whichever method they try first.
 */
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
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.Map;

public class MdaStubClient implements IMdaClient
{
    /**
     * Set once by the constructor; checkCanSetUserCredentials returns it and every thrown
     * exception message includes it.
     */
    private MdaSdkResult mCommonFailureReason;

    public MdaStubClient(MdaSdkResult failureReason)
    {
        MdaSdkLogger.w("Created stub MdaClient instance. Reason: " + failureReason);
        mCommonFailureReason = failureReason;
    }

    private String getFailureReasonMessage()
    {
        // The enum constant's name is appended, e.g. mdaIsNotInstalled gives "MdaClient error:
        // mdaIsNotInstalled".
        return "MdaClient error: " + mCommonFailureReason;
    }

    @Override
    public MdaSdkResult checkCanSetUserCredentials() {
        // Returns the stored reason rather than success, so a caller checking before
        // setUserCredentials learns why that call would fail without catching an exception.
        return mCommonFailureReason;
    }

    @Override
    public void connect(final IMdaServiceConnectionListener callback)
    {
        // The listener is called from the runnable, not inside connect. A null callback
        // therefore fails only when the runnable runs.
        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionFailed(mCommonFailureReason);
            }
        });
    }

    @Override
    public void disconnect()
    {
    }

    @Override
    public boolean isConnected() {
        // Always false, matching connect, which only ever reports failure.
        return false;
    }

    @Override
    public MdaState getMdaState() throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public long getServerApiVersion() throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public void log(MdaLogSeverity severity, String message)
    {
    }

    @Override
    public IMdaUserCredentials getUserCredentials(CredentialField... fields) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public IMdaUserIdentity getUserIdentity() throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public void setUserCredentials(Map<CredentialField, SecureString> credentials) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public void subscribeForMdaEvent(MdaEvent eventId, IMdaEventsListener listener) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public void subscribeForMdaEvents(IMdaEventsListener listener) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public void unsubscribeFromMdaEvents() {
    }

    @Override
    public IMdaUserCredentials getUserCredentials() throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }

    @Override
    public IMdaUserCredentials getUserCredentials(String... fieldIds) throws MdaSdkException {
        throw new MdaSdkException(getFailureReasonMessage());
    }
}
