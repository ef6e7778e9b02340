/*
 * Checked exception with no message and no extra data.
 */
package com.api.exception;

public class DiskNotEnoughException extends Exception{


    public DiskNotEnoughException(){
        super();
    }
}
