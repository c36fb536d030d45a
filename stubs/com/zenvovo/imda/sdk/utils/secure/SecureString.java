// Stand-in for the IMDA SDK's secret text holder (com.zenvovo.imda.sdk.utils.secure.SecureString).
package com.zenvovo.imda.sdk.utils.secure;

public final class SecureString {

    private final char[] value;

    public SecureString(String value) {
        this.value = value.toCharArray();
    }
}
