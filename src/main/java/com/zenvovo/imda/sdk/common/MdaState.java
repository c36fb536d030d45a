/*
 * Enumerates states from unknown (0) to loggingOutPreviousUser (6) with long ids, and converts an
 * id back to its constant.
 */
package com.zenvovo.imda.sdk.common;

public enum MdaState
{
    unknown(0),
    lockedNoUser(1),
    userIsAuthenticating(2),
    userAuthenticated(3),
    guestUser(4),
    lockedUser(5),
    loggingOutPreviousUser(6),
    ;

    MdaState(long id)
    {
        mId = id;
    }

    public long getId()
    {
        return mId;
    }

    public static MdaState fromId(long id)
    {
        for (MdaState item : values())
        {
            if(item.getId() == id)
            {
                return item;
            }
        }
        // Ids outside 0 to 6, e.g. -1, map to unknown, as does 0 itself.
        return unknown;
    }

    private final long mId;
}
