/*
 * Contract for objects that report a read time as a long.
 */
package com.api.bb;

public interface IReaded {
    public long getReadTime();
}
