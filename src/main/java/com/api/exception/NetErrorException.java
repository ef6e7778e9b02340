/*
 * UIException subtype that only forwards its message to the parent.
 */
package com.api.exception;

public class NetErrorException extends UIException {

	public NetErrorException(String msg) {
		super(msg);
	}
}
