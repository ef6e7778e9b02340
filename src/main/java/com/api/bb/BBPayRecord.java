/*
 * Bmob-stored mirror of PayRecord that carries the same four fields. It converts both ways through
 * the copy constructor and payRecord().
 */
package com.api.bb;

import cn.bmob.v3.BmobObject;

import com.milevia.ui.XApp;

import java.io.Serializable;

public class BBPayRecord extends BmobObject implements Serializable {
    public String t_id;
    public String type;
    public String bid;
    /**
     * The default stamps the running app version as "name(code)", such as "2.1(21)".
     */
    public String version = XApp.getInstance().getLocalVersionName() + "(" + XApp.getInstance().getLocalVersionCode() + ")";

    public BBPayRecord() {

    }

    /**
     * The copied version overwrites the default stamp, so the record keeps the version of the
     * original payment.
     */
    public BBPayRecord(PayRecord payObject) {
        t_id = payObject.t_id;
        type = payObject.type;
        bid = payObject.bid;
        version = payObject.version;

    }

    public PayRecord payRecord() {
        PayRecord payObject = new PayRecord();
        payObject.t_id = t_id;
        payObject.type = type;
        payObject.bid = bid;
        payObject.version = version;
        return payObject;
    }

}
