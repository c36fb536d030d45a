/*
 * Numbers event kinds from 100 up and maps an integer id back to its constant.
 */
package com.zenvovo.imda.sdk.common;

public enum MdaEvent
{
    unknown(100),
    userLogout(101),
    deviceLock(102),
    userLogin(103),
    userDataReady(104),
    enteredGuestMode(105),
    ;

    MdaEvent(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }

    public static MdaEvent fromInt(int id)
    {
        for (MdaEvent event : values())
        {
            if(event.getId() == id)
            {
                return event;
            }
        }
        // Unmatched ids such as 99 or 106 become unknown, the same constant that id 100 yields.
        return unknown;
    }


    private final int mId;
}
