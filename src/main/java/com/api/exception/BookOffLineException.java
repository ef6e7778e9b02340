/*
 * Checked exception carrying a combined key: book id 12 with site "s1" is stored as "12__s1".
 */
package com.api.exception;

public class BookOffLineException extends Exception {

    private String bookId;

    /**
     * @param bookId
     * @param siteId
     */
    public BookOffLineException(int bookId,String siteId){
        this.bookId=bookId + "__" + siteId;
    }


    public String getBookId() {
        return bookId;
    }

}
