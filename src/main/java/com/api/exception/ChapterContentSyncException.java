/*
 * Checked exception whose message is also kept in its title field.
 */
package com.api.exception;

public class ChapterContentSyncException extends Exception{
    private String title;
    public ChapterContentSyncException(String msg){
        super(msg);
        title =msg;
    }
}
