/*
 * Checked exception carrying only an integer source type, read back through getSrcType, with no
 * message.
 */
package com.api.exception;

public class WebSiteServeErrorException extends Exception {

    private int srcType;
    /**
     * @param srcType
     */
    public WebSiteServeErrorException(int srcType){
        this.srcType=srcType;
    }

    public int getSrcType() {
        return srcType;
    }
}
