/*
 * Events a FlipPage reports to its host: finish, back, repaint.
 */
package com.milevia.base.FlipPageCollection;

public interface FlipPageCallBack {
    public void finish();
    public void backPage();
    public void callBackRepaint();
}
