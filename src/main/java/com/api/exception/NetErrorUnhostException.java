/*
 * NetErrorException subtype that only forwards its message, so callers can catch it separately.
 */
package com.api.exception;

public class NetErrorUnhostException extends NetErrorException {

    public NetErrorUnhostException(String message) {
        super(message);
    }
}
