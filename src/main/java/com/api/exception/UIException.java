/*
 * Checked exception whose message is given directly or looked up from an app string resource id.
 */
package com.api.exception;

import com.milevia.ui.XApp;

public class UIException extends Exception {
	public UIException(String msg){
		super(msg);
	}

    public UIException(int resId) {
        super(XApp.getInstance().getResources().getString(resId));
    }
}
