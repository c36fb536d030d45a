/*
 * Lists operation outcomes with long ids and converts an id back to its constant, so a numeric
 * result can be turned into a named reason.
 */
package com.zenvovo.imda.sdk.common;

public enum MdaSdkResult
{
    /**
     * failure is the only negative id; unknown is 0, success is 1, and ids 2 to 20 name specific
     * conditions.
     */
    failure(-1),
    unknown(0),
    success(1),
    mdaIsNotInstalled(2),
    appNotProfiledOrDeployed(3),
    userIsNotAuthenticated(4),
    noUserAppCredentials(5),
    guestUserLimitation(6),
    nullParameter(7),
    wrongMapKeyType(8),
    wrongMapValueType(9),
    asyncHandling(10),
    canceled(11),
    operationNotAllowedInCurrentState(12),
    emptyUsernameInCredentials(13),
    serviceBindingFailed(14),
    exceptionConnectingToService(15),
    exceptionOnMdaSide(16),
    exceptionOnSdkClientSide(17),
    domainCredentialsSavingNotSupported(18),
    androidVersionNotSupported(19),
    clientAppIdentificationFailed(20),
    ;

    MdaSdkResult(long id)
    {
        mId = id;
    }

    public long getId()
    {
        return mId;
    }

    public static MdaSdkResult fromId(long id)
    {
        for (MdaSdkResult item : values())
        {
            if (item.getId() == id)
            {
                return item;
            }
        }
        // An id outside -1 to 20, e.g. 21, yields unknown rather than null.
        return unknown;
    }

    private final long mId;
}
