/*
 * Maps credential kinds to short string ids and back.
 */
package com.zenvovo.imda.sdk.common;

public enum CredentialField
{
    username("USR"),
    password("PWD"),
    domain("DOM"),
    password1("PWD1"),
    password2("PWD2"),
    pin("PIN"),
    site("SITE"),
    group("GRP"),
    upnUsername("UPN");

    public String getId() {
        return mId;
    }

    public static CredentialField create(String id)
    {
        for (CredentialField field : values())
        {
            // The match ignores case, so "pwd1" finds password1; a null or unmatched id matches
            // nothing and create returns null.
            if (field.getId().equalsIgnoreCase(id))
            {
                return field;
            }
        }
        return null;
    }

    CredentialField(String id)
    {
        mId = id;
    }

    private final String mId;
}
