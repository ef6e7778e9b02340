/*
 * Checked exception with no message and no extra data.
 */
package com.api.exception;

public class FormatUnsupportedException extends Exception{


    public FormatUnsupportedException(){
        super();
    }

}
