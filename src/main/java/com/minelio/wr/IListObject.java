/*
 * Exposes indexed items and their count, plus the isOk readiness check.
 */
package com.minelio.wr;

public interface IListObject extends IRunnableOK
{


    public Object getItem(int position);
    public int getItemCount();

}
