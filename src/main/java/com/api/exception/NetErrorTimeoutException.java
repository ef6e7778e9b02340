/*
 * NetErrorException subtype that only forwards its message, so callers can catch it separately.
 */
package com.api.exception;

public class NetErrorTimeoutException extends NetErrorException {

    public NetErrorTimeoutException(String message) {
        super(message);
    }
}
