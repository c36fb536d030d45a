/*
 * Orders log severities from info (1) to exception (4) and maps an id back to its constant.
 */
package com.zenvovo.imda.sdk.common;

public enum MdaLogSeverity
{
    info(1),
    warning(2),
    error(3),
    exception(4);

    MdaLogSeverity(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }

    public static MdaLogSeverity fromId(int id)
    {
        for (MdaLogSeverity item : values())
        {
            if (item.getId() == id)
            {
                return item;
            }
        }
        // Unmatched ids such as 0 or 5 fall back to info.
        return info;
    }

    private final int mId;
}
