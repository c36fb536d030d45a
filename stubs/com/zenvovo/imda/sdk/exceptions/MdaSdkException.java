// Stand-in for the IMDA SDK's exception (com.zenvovo.imda.sdk.exceptions.MdaSdkException).
package com.zenvovo.imda.sdk.exceptions;

public class MdaSdkException extends Exception {

    public MdaSdkException(String message) {
        super(message);
    }
}
