/*
 * Checked exception whose message is the book id prefixed with "bookId:".
 */
package com.api.exception;

public class DirectoryNotFoundException extends Exception {
    public DirectoryNotFoundException(String bookId){
        super("bookId:"+bookId);
    }
}
